package nga.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of a resource bundle in the user's locale.
 */
public class Resource {
	private String baseName;

	public Resource(String baseName) {
		this.baseName = baseName;
	}

	/**
	 * The message of key formatted with args by MessageFormat; the key itself when the bundle or
	 * the key is missing.
	 */
	public String message(String key, Object... args) {
		return getMessage(baseName, key, args);
	}

	public static String getMessage(String baseName, String key, Object... args) {
		String message = findMessage(baseName, key, args);
		return message == null ? key : message;
	}

	/**
	 * Like getMessage, but null when the bundle or the key is missing.
	 */
	public static String findMessage(String baseName, String key, Object... args) {
		try {
			String pattern = ResourceBundle.getBundle(baseName, UserLocale.getLocale()).getString(key);
			return new MessageFormat(pattern, UserLocale.getLocale()).format(args);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
