/*
 * Checks that History keeps one entry per value with the latest first, and that KeyValueList
 * selects by key text and keeps its selection on unknown text.
 */
package nga.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class ModelTest {

	@Test
	public void historyKeepsTheMostRecentFirstOnce() {
		History history = new History();
		history.add("a");
		history.add("b");
		// Adding "a" again moves it ahead of "b" instead of adding a second entry.
		history.add("a");
		assertEquals(Arrays.asList("a", "b"), history);
	}

	@Test
	public void keyValueListSelectsByTheKeyText() {
		KeyValueList<Integer, String> list = new KeyValueList<Integer, String>();
		list.add(1, "one");
		list.add(2, "two");
		assertNull(list.getSelectedKey());
		list.updateByText("2");
		assertEquals(Integer.valueOf(2), list.getSelectedKey());
		// An unknown key must throw, and the earlier selection of 2 must survive; reaching the
		// line after the catch fails the test.
		try {
			list.updateByText("3");
		} catch (IllegalArgumentException e) {
			assertEquals(Integer.valueOf(2), list.getSelectedKey());
			return;
		}
		throw new AssertionError("an unknown key was selected");
	}
}
