package nga.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Maps a class name to the name of the class that implements it. The built-in defaults come from
 * the ClassDictionary.properties resource beside this class, and a dictionary file may override
 * them. A class that is not mapped stands for itself.
 */
public class ClassDictionary {
	private static final ClassDictionary defaultInstance = new ClassDictionary();

	private Properties dictionary = new Properties();

	private Map<Class<?>, Object> singleInstanceMap = new HashMap<Class<?>, Object>();

	private ClassDictionary() {
		try {
			load(ClassDictionary.class.getResourceAsStream("ClassDictionary.properties"));
		} catch (IOException e) {
			throw new ConfigurationException(e);
		}
	}

	/**
	 * The built-in defaults first, then the entries of the file at path.
	 */
	public ClassDictionary(String path) throws IOException {
		this();
		load(new FileInputStream(path));
	}

	private void load(InputStream is) throws IOException {
		try {
			dictionary.load(is);
		} finally {
			is.close();
		}
	}

	/**
	 * The dictionary of the built-in defaults alone.
	 */
	public static ClassDictionary getDefaultInstance() {
		return defaultInstance;
	}

	/**
	 * A new instance of the class mapped to cls, or of cls itself when it is not mapped.
	 */
	public <T> T newInstance(Class<T> cls) {
		String name = dictionary.getProperty(cls.getName(), cls.getName());
		try {
			return cls.cast(Class.forName(name).newInstance());
		} catch (Exception e) {
			throw new ConfigurationException(name, e);
		}
	}

	/**
	 * One instance per class, made by newInstance on the first call.
	 */
	public synchronized <T> T getSingleInstance(Class<T> cls) {
		Object instance = singleInstanceMap.get(cls);
		if (instance == null) {
			instance = newInstance(cls);
			singleInstanceMap.put(cls, instance);
		}
		return cls.cast(instance);
	}
}
