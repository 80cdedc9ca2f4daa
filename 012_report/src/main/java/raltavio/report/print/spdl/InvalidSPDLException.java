package raltavio.report.print.spdl;

/**
 * Exception thrown when a document serialized using SPDL
 * has an invalid structure
 */
public class InvalidSPDLException extends Exception {
	/**
	 * Only constructor; every instance carries a message and no cause.
	 */
	public InvalidSPDLException(String msg) {
		super(msg);
	}
}
