/*
 * Reports an error at the line and column stored in the offending expression element.
 */
package raltavio.util.dcfl.core;

public class InvalidExpressionException extends ProgramException {

	public InvalidExpressionException(Expression.ExprElem e, ErrorCode errorCode) {
		super(e.line, e.column, errorCode);
	}
}
