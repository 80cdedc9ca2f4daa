/*
 * Each operator's priority decides grouping. 1 + 2 * 3 = 7 reads as (1 + (2 * 3)) = 7 because MUL
 * 1 comes before SUM 2 and EQ 5, and the unary operators at 0 bind tightest.
 */
package raltavio.util.dcfl.core;

/**
 * Operators of an expression. A lower priority binds tighter.
 */
public enum Operator {
	SUM(2, true),
	SUB(2, true),
	MUL(1, true),
	DIV(1, true),
	MOD(1, true),
	AND(6, true),
	OR(8, true),
	XOR(7, true),
	EQ(5, true),
	NEQ(5, true),
	LES(4, true),
	GRT(4, true),
	LEQ(4, true),
	GEQ(4, true),
	SHL(3, true),
	SHR(3, true),
	NEG(0, false),
	LNOT(0, false),
	BNOT(0, false);

	public final int priority;
	private final boolean binary;

	Operator(int priority, boolean binary) {
		this.priority = priority;
		this.binary = binary;
	}

	public boolean isBinary() {
		return binary;
	}

	public boolean isUnary() {
		return !binary;
	}
}
