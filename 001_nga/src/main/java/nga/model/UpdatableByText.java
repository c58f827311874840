package nga.model;

/**
 * An object that a form field's text updates in place, rather than replaces.
 */
public interface UpdatableByText {
	/**
	 * @throws IllegalArgumentException when the text does not fit this object
	 */
	public void updateByText(String text);
}
