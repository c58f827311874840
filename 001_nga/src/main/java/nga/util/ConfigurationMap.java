package nga.util;

import java.util.HashMap;

/**
 * Attribute names and their values as read from a configuration file.
 */
public class ConfigurationMap extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public ConfigurationMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public ConfigurationMap(int initialCapacity) {
		super(initialCapacity);
	}

	public ConfigurationMap() {
	}

	public String get(String name) {
		return super.get(name);
	}

	/**
	 * "true" in any case is true; defaultValue when the attribute is absent.
	 */
	public boolean get(String name, boolean defaultValue) {
		String value = get(name);
		if (value == null) {
			return defaultValue;
		}
		return Boolean.parseBoolean(value);
	}
}
