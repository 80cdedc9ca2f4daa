package raltavio.swing;

/**
 * Converts a value to the text that shows it.
 */
public interface ValueFormat {
	/**
	 * The value may be null; a null or empty result is shown by ValuePopupButton as a single
	 * space.
	 */
	String toString(Object value);
}
