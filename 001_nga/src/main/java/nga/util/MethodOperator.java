package nga.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public getter and setter methods of a class, keyed by bean property name without regard to
 * case: "userId", "USERID" and "userid" all name getUserId.
 */
public class MethodOperator {
	private static Map<Class<?>, Map<String, Method>> getterMap = new ConcurrentHashMap<Class<?>, Map<String, Method>>();

	private static Map<Class<?>, Map<String, Method>> setterMap = new ConcurrentHashMap<Class<?>, Map<String, Method>>();

	private MethodOperator() {
	}

	/**
	 * getX() and, for a boolean, isX() methods that take no argument.
	 */
	public static Map<String, Method> getGetterMethods(Class<?> cls) {
		Map<String, Method> map = getterMap.get(cls);
		if (map == null) {
			map = new TreeMap<String, Method>(String.CASE_INSENSITIVE_ORDER);
			for (Method m : cls.getMethods()) {
				if (m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())) {
					continue;
				}
				String name = m.getName();
				if (name.startsWith("get") && name.length() > 3 && m.getReturnType() != void.class) {
					map.put(name.substring(3), m);
				} else if (name.startsWith("is") && name.length() > 2 && m.getReturnType() == boolean.class) {
					map.put(name.substring(2), m);
				}
			}
			map = Collections.unmodifiableMap(map);
			getterMap.put(cls, map);
		}
		return map;
	}

	/**
	 * setX(value) methods that take one argument.
	 */
	public static Map<String, Method> getSetterMethods(Class<?> cls) {
		Map<String, Method> map = setterMap.get(cls);
		if (map == null) {
			map = new TreeMap<String, Method>(String.CASE_INSENSITIVE_ORDER);
			for (Method m : cls.getMethods()) {
				String name = m.getName();
				if (name.startsWith("set") && name.length() > 3 && m.getParameterTypes().length == 1
						&& !Modifier.isStatic(m.getModifiers())) {
					map.put(name.substring(3), m);
				}
			}
			map = Collections.unmodifiableMap(map);
			setterMap.put(cls, map);
		}
		return map;
	}

	/**
	 * Null when cls has no getter for the property.
	 */
	public static Method getGetterMethod(Class<?> cls, String propertyName) {
		return getGetterMethods(cls).get(propertyName);
	}

	/**
	 * Null when cls has no setter for the property.
	 */
	public static Method getSetterMethod(Class<?> cls, String propertyName) {
		return getSetterMethods(cls).get(propertyName);
	}

	public static Object get(Method getter, Object object) throws IllegalAccessException, InvocationTargetException {
		return getter.invoke(object);
	}

	public static void set(Method setter, Object object, Object value) throws IllegalAccessException, InvocationTargetException {
		setter.invoke(object, value);
	}
}
