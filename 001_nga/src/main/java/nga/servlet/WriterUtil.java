package nga.servlet;

import java.io.PrintWriter;

import nga.servlet.config.TargetInfo;

/**
 * Writes XML attributes.
 */
public class WriterUtil {
	private WriterUtil() {
	}

	/**
	 * Writes ' name="value"' with the value escaped; nothing when the value is null.
	 */
	public static void attr(PrintWriter writer, String name, String value) {
		if (value == null) {
			return;
		}
		writer.print(' ');
		writer.print(name);
		writer.print("=\"");
		writer.print(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
		writer.print('"');
	}

	/**
	 * Writes the target's attribute of that name, its texts resolved.
	 */
	public static void attr(PrintWriter writer, String name, TargetInfo ti, Object resultObject) {
		attr(writer, name, ti.get(name));
	}

	/**
	 * Writes all the target's attributes but name, type, include and writer, which control how the
	 * element is produced.
	 */
	public static void attrs(PrintWriter writer, TargetInfo ti, Object resultObject) {
		for (String attrName : ti.keySet()) {
			if (!"name".equals(attrName) && !"type".equals(attrName)
				&& !"include".equals(attrName) && !"writer".equals(attrName)) {
				attr(writer, attrName, ti, resultObject);
			}
		}
	}
}
