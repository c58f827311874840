package nga.servlet;

/**
 * Splits a parameter name such as "a.b[2].c" into the name of its container ("a.b[2]"), its field
 * name ("c") and its index (-1 when it has none; 2 for "b[2]").
 */
public class NameUtil {
	private NameUtil() {
	}

	/**
	 * Null when the name has no container.
	 */
	public static String getContainerName(String name) {
		int index = name.lastIndexOf('.');
		return index < 0 ? null : name.substring(0, index);
	}

	public static String getFieldName(String name) {
		String field = name.substring(name.lastIndexOf('.') + 1);
		int index = field.indexOf('[');
		return index < 0 ? field : field.substring(0, index);
	}

	/**
	 * @throws NumberFormatException when the brackets hold no number
	 */
	public static int getIndex(String name) {
		String field = name.substring(name.lastIndexOf('.') + 1);
		int index = field.indexOf('[');
		if (index < 0) {
			return -1;
		}
		return Integer.parseInt(field.substring(index + 1, field.indexOf(']', index)));
	}
}
