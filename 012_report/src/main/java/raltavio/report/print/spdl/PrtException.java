package raltavio.report.print.spdl;

/**
 * Thrown by DCPrinter to indicate an error during printing.
 */
public class PrtException extends Exception {
	public PrtException(String msg) {
		super(msg);
	}

	public PrtException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * The message becomes cause.toString(), or null when cause is null.
	 */
	public PrtException(Throwable cause) {
		super(cause);
	}
}
