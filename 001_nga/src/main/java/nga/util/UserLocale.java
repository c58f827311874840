package nga.util;

import java.util.Locale;

/**
 * The locale of the user that the current thread serves.
 */
public class UserLocale {
	private static ThreadLocal<Locale> locale = new ThreadLocal<Locale>();

	private UserLocale() {
	}

	public static void setLocale(Locale userLocale) {
		locale.set(userLocale);
	}

	/**
	 * The JVM's default locale when none is set for this thread.
	 */
	public static Locale getLocale() {
		Locale userLocale = locale.get();
		return userLocale == null ? Locale.getDefault() : userLocale;
	}

	/**
	 * The locale that Locale.toString gave the text, such as "ja_JP"; null for null.
	 */
	public static Locale valueOf(String text) {
		if (text == null) {
			return null;
		}
		String[] part = text.split("_", 3);
		return new Locale(part[0], part.length > 1 ? part[1] : "", part.length > 2 ? part[2] : "");
	}
}
