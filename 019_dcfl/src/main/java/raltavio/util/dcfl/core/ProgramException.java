/*
 * Checked exception that carries the 1-based source position and error code of a failure; its
 * message reads "line:column:CODE".
 */
package raltavio.util.dcfl.core;

public class ProgramException extends Exception {
	private final int line;
	private final int column;
	private final ErrorCode errorCode;

	public ProgramException(int line, int column, ErrorCode errorCode) {
		super(line + ":" + column + ":" + errorCode.name());
		this.line = line;
		this.column = column;
		this.errorCode = errorCode;
	}

	/**
	 * The detail, such as the offending token or character, is appended as " [detail]" and appears
	 * only in the message, not in a field.
	 */
	public ProgramException(int line, int column, ErrorCode errorCode, String detail) {
		super(line + ":" + column + ":" + errorCode.name() + " [" + detail + "]");
		this.line = line;
		this.column = column;
		this.errorCode = errorCode;
	}
	
	public int getLine() {
		return line;
	}
	
	public int getColumn() {
		return column;
	}
	
	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
