package raltavio.platform.ui;

/**
 * User interface resources (texts) looked up by key.
 */
public interface UIResources {
	/**
	 * @param key Resource key
	 * @return The text, or null if there is none for the key
	 */
	String getString(String key);
}
