package dcdb;

/**
 * <p/> Database operation failed.
 */
public class DatabaseException extends Exception {
	/**
	 * <p/> Constructor.
	 * @param message error message
	 */
	public DatabaseException(String message) {
		// The message is the only detail carried; no cause is attached.
		super(message);
	}
}
