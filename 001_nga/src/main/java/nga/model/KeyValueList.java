package nga.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Ordered choices of a key and its value, one of which may be selected. The form sends the text of
 * the chosen key.
 */
public class KeyValueList<K, V> implements UpdatableByText, Serializable {
	private static final long serialVersionUID = 1L;

	private List<K> keys = new ArrayList<K>();

	private List<V> values = new ArrayList<V>();

	private K selectedKey;

	public void add(K key, V value) {
		keys.add(key);
		values.add(value);
	}

	/**
	 * Null when nothing is selected.
	 */
	public K getSelectedKey() {
		return selectedKey;
	}

	/**
	 * Selects the key whose text is the given text.
	 */
	public void updateByText(String text) {
		for (K key : keys) {
			if (String.valueOf(key).equals(text)) {
				selectedKey = key;
				return;
			}
		}
		throw new IllegalArgumentException(text);
	}
}
