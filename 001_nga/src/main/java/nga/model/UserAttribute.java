/*
 * A string-keyed attribute map that also caches a Locale. The locale is kept in the map as its
 * toString form, so it travels with the map, and is turned back into a Locale on first read.
 */
package nga.model;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nga.util.UserLocale;

public class UserAttribute extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public static final String LOCALE = "nga.Locale";
	private Locale locale;

	public UserAttribute(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public UserAttribute(int initialCapacity) {
		super(initialCapacity);
	}

	public UserAttribute() {
	}

	public UserAttribute(Map<? extends String, ? extends Object> m) {
		super(m);
	}

	public Locale getLocale() {
		// Once cached, later direct puts of LOCALE into the map are not seen here.
		if (locale == null) {
			String s = (String)get(LOCALE);
			if (s != null) {
				locale = UserLocale.valueOf(s);
			} else {
				locale = UserLocale.getLocale();
			}
		}
		return locale;
	}

	public void setLocale(Locale locale) {
		// A null locale is ignored, leaving the map and the cache as they were.
		if (locale != null) {
			put(LOCALE, locale.toString());
			this.locale = locale;
		}
	}

}
