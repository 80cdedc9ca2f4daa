package raltavio.platform.db;

/**
 * A failure of the database engine under the vendor-neutral database API.
 */
public class DBException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message becomes the cause's toString, or null without a cause.
	 */
	public DBException(Throwable cause) {
		super(cause);
	}
}
