/*
 * Reports a parse error at an explicit line and column, optionally with a detail string.
 */
package raltavio.util.dcfl.core;

public class InvalidSyntaxException extends ProgramException {

	public InvalidSyntaxException(int line, int column, ErrorCode errorCode) {
		super(line, column, errorCode);
	}

	public InvalidSyntaxException(int line, int column, ErrorCode errorCode, String detail) {
		super(line, column, errorCode, detail);
	}
}
