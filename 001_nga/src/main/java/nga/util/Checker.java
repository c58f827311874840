package nga.util;

public class Checker {
	private Checker() {
	}

	/**
	 * True when both are null or a equals b.
	 */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
