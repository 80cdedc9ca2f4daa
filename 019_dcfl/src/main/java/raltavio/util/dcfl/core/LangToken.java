/*
 * Lists the tokens of DCFL with their source text and whether each may act as a binary or a unary
 * operator. MINUS is the only token that is both, while ! and ~ are unary only.
 */
package raltavio.util.dcfl.core;

public enum LangToken {
	NAME(null),
	STRING_LITERAL(null),
	NUMBER_LITERAL(null),
	LEFT_PAREN("("),
	RIGHT_PAREN(")"),
	LEFT_BRACE("{"),
	RIGHT_BRACE("}"),
	LEFT_BRACKET("["),
	RIGHT_BRACKET("]"),
	COMMA(","),
	DOT("."),
	DOT_DOT(".."),
	COLON(":"),
	PLUS("+", true, false),
	MINUS("-", true, true),
	MULTIPLY("*", true, false),
	DIVIDE("/", true, false),
	MODULO("%", true, false),
	AND("&", true, false),
	OR("|", true, false),
	XOR("^", true, false),
	NOT1("!", false, true),
	NOT2("~", false, true),
	EQUALS("=", true, false),
	NOT_EQUALS("!=", true, false),
	LESS("<", true, false),
	GREATER(">", true, false),
	LESS_OR_EQUALS("<=", true, false),
	GREATER_OR_EQUALS(">=", true, false),
	SHIFT_LEFT("<<", true, false),
	SHIFT_RIGHT(">>", true, false);

	/** Single character tokens indexed by their character. */
	public static final LangToken[] CHAR_TOKENS = new LangToken[128];

	static {
		// Only one-character tokens enter the table. Multi-character ones such as "..", "!=" and
		// "<<", and the textless NAME and literals, stay out, so a lookup never returns them.
		for (LangToken lt : values()) {
			if (lt.token != null && lt.token.length() == 1) CHAR_TOKENS[lt.token.charAt(0)] = lt;
		}
	}

	/**
	 * This is null for NAME and the two literal kinds, whose text varies.
	 */
	public final String token;
	private final boolean binary;
	private final boolean unary;

	LangToken(String token) {
		this(token, false, false);
	}

	LangToken(String token, boolean binary, boolean unary) {
		this.token = token;
		this.binary = binary;
		this.unary = unary;
	}

	/**
	 * Returns null for a character with no token; a character of 128 or above lies outside the
	 * table and throws ArrayIndexOutOfBoundsException.
	 */
	static LangToken valueOfToken(char c) {
		return CHAR_TOKENS[c];
	}

	public boolean isBinaryOperator() {
		return binary;
	}

	public boolean isUnaryOperator() {
		return unary;
	}
}
