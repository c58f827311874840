package nga.model;

import java.util.ArrayList;

/**
 * Values a user has entered, the most recent first. A value entered again moves to the front.
 */
public class History extends ArrayList<String> {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean add(String value) {
		remove(value);
		add(0, value);
		return true;
	}
}
