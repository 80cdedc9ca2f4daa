/*
 * Turns the token stream from a Tokenizer into an Expression that holds its elements in postfix
 * order. parseOne reads tokens left to right and builds a binary tree of ExprNode objects whose
 * shape follows operator priority. It folds postfix forms (calls, member access, indexing) into
 * the most recent operand, and stops at the first token that cannot continue the expression,
 * pushing that token back with rewindToken. Nested forms recurse into parseOne and then consume
 * their own closing token. flatten walks the finished tree into an array, and parse also checks
 * that no tokens remain.
 */
package raltavio.util.dcfl.core;

import java.io.IOException;

public class Parser {
	/**
	 * The parser's position is the tokenizer's position; every error and every element position is
	 * read from its current token.
	 */
	private final Tokenizer t;
	
	public Parser(Tokenizer t) {
		this.t = t;
	}
	
	private InvalidSyntaxException syntaxException(ErrorCode errorCode) {
		return new InvalidSyntaxException(t.getTokenLine(), t.getTokenColumn(), errorCode, t.getToken());
	}
	
	/**
	 * Stamps an element with the current token's 1-based line and column, so a composite element
	 * built after its closing token is read, such as RangeAccess, carries the position of that
	 * closing bracket.
	 */
	private <T extends Expression.ExprElem> T init(T e) {
		e.line = t.getTokenLine();
		e.column = t.getTokenColumn();
		return e;
	}

	/**
	 * A token containing '.', 'e' or 'E' becomes a Double, anything else a Long: "42" gives 42L
	 * and "1e3" gives 1000.0. Malformed text such as "12abc", or an integer beyond the long range,
	 * raises NumberFormatException, a subclass of IllegalArgumentException, and is reported as
	 * INVALID_NUMBER.
	 */
	private Number parseNumber(String n) throws ProgramException {
		try {
			if (n.contains(".") || n.contains("e") || n.contains("E"))
				return Double.valueOf(n);
			else
				return Long.valueOf(n);
		} catch (IllegalArgumentException ex) {
			throw syntaxException(ErrorCode.INVALID_NUMBER);
		}
	}
	
	/**
	 * parseOne turns the three reserved words into literals before reaching here, so this mainly
	 * rejects them after a dot, as in "a.true".
	 */
	private String checkName(String n) throws ProgramException {
		if ("this".equals(n))
			throw syntaxException(ErrorCode.INVALID_NAME);
		if ("true".equals(n))
			throw syntaxException(ErrorCode.INVALID_NAME);
		if ("false".equals(n))
			throw syntaxException(ErrorCode.INVALID_NAME);
		return n;
	}
	
	/**
	 * The tree hangs off root.right. last is the node whose right slot takes the next operand, so
	 * last.right != null means an operand is pending and only a binary or postfix operator can
	 * follow. branch is the most recent binary node and anchors priority placement. count counts
	 * the elements placed in the tree and sizes the output array.
	 */
	public Expression parseOne() throws ProgramException, IOException {
		ExprNode root = new ExprNode();
		ExprNode last = root;
		ExprNode branch = root;
		Expression.ExprElem next;
		int count = 0;

		while (t.nextToken()) {
			LangToken lt = t.getLangToken();
			if (lt == LangToken.NAME) {
				// A second operand right after a complete one ends this expression, and the token
				// is pushed back for the caller, such as an argument list or parse's trailing
				// check; the same holds for strings, numbers and braces below.
				if (last.right != null) {
					t.rewindToken();
					break;
				}
				String name = t.getToken();
				if (name.equals("true")) {
					next = init(new Expression.Constant(Boolean.TRUE));
				} else if (name.equals("false")) {
					next = init(new Expression.Constant(Boolean.FALSE));
				} else if (name.equals("this")) {
					next = init(new Expression.ThisRef());
				} else {
					next = init(new Expression.Name(checkName(t.getToken())));
				}
			} else if (lt == LangToken.STRING_LITERAL) {
				if (last.right != null) {
					t.rewindToken();
					break;
				}
				next = init(new Expression.Constant(t.getToken()));
			} else if (lt == LangToken.NUMBER_LITERAL) {
				if (last.right != null) {
					t.rewindToken();
					break;
				}
				next = init(new Expression.Constant(parseNumber(t.getToken())));
			} else if (lt == LangToken.LEFT_PAREN) {
				// With no pending operand, a parenthesis groups a subexpression. The recursive
				// call stops before the ')' and leaves it to be consumed here, so "()" fails
				// inside the recursion with END_OF_EXPRESSION.
				if (last.right == null) {
					Expression.SubExpr se = init(new Expression.SubExpr());
					se.expr = parseOne();
					if (!t.nextToken()) throw syntaxException(ErrorCode.END_OF_EXPRESSION);
					if (!t.isToken(LangToken.RIGHT_PAREN)) {
						throw syntaxException(ErrorCode.PAREN_MISMATCH);
					}
					next = se;
				} else {
					// After an operand, the parenthesis is a call on it. The operand is replaced
					// in place by an Invoke, so count does not change. An immediate ')' gives an
					// empty argument list; otherwise arguments are parsed until ')', with commas
					// between them.
					Expression.ExprElem target = last.right.expr;
					Expression.Invoke invoke = init (new Expression.Invoke(target));
					if (!t.nextToken()) throw syntaxException(ErrorCode.END_OF_EXPRESSION);
					if (!t.isToken(LangToken.RIGHT_PAREN)) {
						t.rewindToken();
						boolean end;
						do {
							invoke.paramList.add(parseOne());
							if (!t.nextToken()) throw syntaxException(ErrorCode.END_OF_EXPRESSION);
							if (t.isToken(LangToken.RIGHT_PAREN)) {
								end = true;
							} else if (t.isToken(LangToken.COMMA)) {
								end = false;
							} else {
								throw syntaxException(ErrorCode.UNEXPECTED_TOKEN);
							}
						} while (!end);
					}
					next = null;
					last.right.expr = invoke;
				}
			} else if (lt == LangToken.LEFT_BRACE) {
				if (last.right != null) {
					t.rewindToken();
					break;
				}
				// Braces wrap a whole expression as a single ExprDef operand.
				Expression expr = parseOne();
				if (!t.nextToken()) throw syntaxException(ErrorCode.END_OF_EXPRESSION);
				if (!t.isToken(LangToken.RIGHT_BRACE)) {
					throw syntaxException(ErrorCode.UNEXPECTED_TOKEN);
				}
				next = init(new Expression.ExprDef(expr));
			} else if (lt == LangToken.LEFT_BRACKET) {
				// Brackets need a pending operand and replace it in place with one of three
				// accesses: [start..end] or the open-ended [start..], [start:length], or [index].
				if (last.right == null) throw syntaxException(ErrorCode.UNEXPECTED_TOKEN);
				Expression.ExprElem target = last.right.expr;
				Expression start = parseOne();
				if (!t.nextToken()) throw syntaxException(ErrorCode.END_OF_EXPRESSION);
				if (t.isToken(LangToken.DOT_DOT)) {
					if (!t.nextToken()) throw syntaxException(ErrorCode.END_OF_EXPRESSION);
					Expression end;
					if (t.isToken(LangToken.RIGHT_BRACKET)) {
						// An omitted end, as in "s[2..]", is stored as null.
						end = null;
					} else {
						t.rewindToken();
						end = parseOne();
						if (!t.nextToken()) throw syntaxException(ErrorCode.END_OF_EXPRESSION);
						if (!t.isToken(LangToken.RIGHT_BRACKET)) {
							throw syntaxException(ErrorCode.END_OF_EXPRESSION);
						}
					}
					last.right.expr = init(new Expression.RangeAccess(target, start, end));
				} else if (t.isToken(LangToken.COLON)) {
					Expression length = parseOne();
					if (!t.nextToken()) throw syntaxException(ErrorCode.END_OF_EXPRESSION);
					if (!t.isToken(LangToken.RIGHT_BRACKET)) {
						throw syntaxException(ErrorCode.END_OF_EXPRESSION);
					}
					last.right.expr = init(new Expression.StartLengthAccess(target, start, length));
				} else if (t.isToken(LangToken.RIGHT_BRACKET)) {
					last.right.expr = init(new Expression.IndexAccess(target, start));
				} else {
					throw syntaxException(ErrorCode.UNEXPECTED_TOKEN);
				}
				next = null;
			} else if (lt == LangToken.RIGHT_PAREN) {
				t.rewindToken();
				break;
			} else if (lt == LangToken.RIGHT_BRACE) {
				t.rewindToken();
				break;
			} else if (lt == LangToken.RIGHT_BRACKET) {
				t.rewindToken();
				break;
			} else if (lt == LangToken.COMMA) {
				t.rewindToken();
				break;
			} else if (lt == LangToken.DOT) {
				// A dot must be followed by a name. With no pending operand, ".x" accesses x on an
				// implicit this-reference and counts as a new operand; otherwise the pending
				// operand is wrapped in place.
				if (!t.nextToken()) throw syntaxException(ErrorCode.END_OF_EXPRESSION);
				if (!t.isToken(LangToken.NAME)) throw syntaxException(ErrorCode.UNEXPECTED_TOKEN);
				final Expression.ExprElem target;
				if (last.right == null) {
					target = init(new Expression.ThisRef());
				} else {
					target = last.right.expr;
				}
				assert !target.isOperator() : "access target can not be an opearator";
				Expression.Access access = init(new Expression.Access(target, checkName(t.getToken())));
				if (last.right == null) {
					next = access;
				} else {
					last.right.expr = access;
					next = null;
				}
			} else if (lt == LangToken.DOT_DOT) {
				t.rewindToken();
				break;
			} else if (lt == LangToken.COLON) {
				t.rewindToken();
				break;
			} else if (lt == LangToken.MINUS) {
				// Minus means negation where an operand is expected and subtraction after one, so
				// "a - -b" yields SUB and then NEG.
				if (last.right == null) {
					next = init(new Expression.Op(Operator.NEG));
				} else {
					next = init(new Expression.Op(Operator.SUB));
				}
			} else if (lt.isBinaryOperator()) {
				// Binary operators need a left operand, so a leading "*" is UNEXPECTED_TOKEN.
				if (last.right == null) throw syntaxException(ErrorCode.UNEXPECTED_TOKEN);
				switch (lt) {
				case PLUS: next = init(new Expression.Op(Operator.SUM)); break;
				case MINUS: next = init(new Expression.Op(Operator.SUB)); break;
				case DIVIDE: next = init(new Expression.Op(Operator.DIV)); break;
				case MULTIPLY: next = init(new Expression.Op(Operator.MUL)); break;
				case MODULO: next = init(new Expression.Op(Operator.MOD)); break;
				case AND: next = init(new Expression.Op(Operator.AND)); break;
				case OR: next = init(new Expression.Op(Operator.OR)); break;
				case XOR: next = init(new Expression.Op(Operator.XOR)); break;
				case NOT_EQUALS: next = init(new Expression.Op(Operator.NEQ)); break;
				case EQUALS: next = init(new Expression.Op(Operator.EQ)); break;
				case SHIFT_LEFT: next = init(new Expression.Op(Operator.SHL)); break;
				case LESS_OR_EQUALS: next = init(new Expression.Op(Operator.LEQ)); break;
				case SHIFT_RIGHT: next = init(new Expression.Op(Operator.SHR)); break;
				case GREATER_OR_EQUALS: next = init(new Expression.Op(Operator.GEQ)); break;
				case LESS: next = init(new Expression.Op(Operator.LES)); break;
				case GREATER: next = init(new Expression.Op(Operator.GRT)); break;
				default: throw new IllegalStateException("binary op " + lt);
				}
			} else {
				assert lt.isUnaryOperator() : "token not operator";
				// A unary-only operator after an operand ends the expression and is handed back to
				// the caller rather than reported here.
				if (last.right != null) {
					t.rewindToken();
					break;
				}
				if (lt == LangToken.NOT1) {
					next = init(new Expression.Op(Operator.LNOT));
				} else if (lt == LangToken.NOT2) {
					next = init(new Expression.Op(Operator.BNOT));
				} else {
					throw new IllegalStateException("unary op " + lt);
				}
			}
			
			// Only new operands and operators reach here; postfix forms set next to null because
			// they reuse the existing node.
			if (next != null) {
				count++;
				if (last.right == null) {
					last.right = new ExprNode(next);
					assert !(next instanceof Expression.Op) || !((Expression.Op)next).op.isBinary() : "right of incomplete branch can not be binary op";
					// A unary operator becomes last, so its operand fills its own right slot.
					if (next.isOperator()) last = last.right;
				} else {
					assert next.isOperator() && ((Expression.Op)next).op.isBinary() : "node right already set and next not binary";
					ExprNode node = new ExprNode(next);
					// The first binary operator takes everything parsed so far as its left
					// operand.
					if (branch == root) {
						node.left = root.right;
						root.right = node;
					} else {
						int pc = node.compareTo(branch);
						// A smaller priority value binds tighter: the new operator takes branch's
						// right operand and sits below branch.
						if (pc < 0) {
							node.left = branch.right;
							branch.right = node;
						} else if (pc == 0) {
							node.left = branch.left;
							node.expr = branch.expr;
							node.right = branch.right;
							branch.left = node;
							branch.expr = next;
							branch.right = null;
							node = branch;
						} else {
							// A larger priority value binds looser: walk down the right spine from
							// root, stopping at branch or at the first node whose priority value
							// is not larger than the new one, and put the new operator above that
							// node.
							assert root.left == null : "root has left";
							assert root.expr == null : "root has expr";
							ExprNode p = root;
							while (p.right != branch && node.compareTo(p.right) < 0) p = p.right;
							node.left = p.right;
							p.right = node;
						}
					}
					// The new binary node now waits for its right operand.
					branch = node;
					last = node;
				}
			}
		}
		
		// Empty input or a trailing operator leaves no operand in the last slot.
		if (last.right == null) {
			throw syntaxException(ErrorCode.END_OF_EXPRESSION);
		}

		// Each counted element has exactly one node in the tree, so flatten fills this array
		// completely.
		Expression.ExprElem[] expr = new Expression.ExprElem[count];
		flatten(root.right, expr, 0);
		assert expr[expr.length-1] != null : "incomplete expression";
		
		return new Expression(expr);
	}
	
	/**
	 * Parses one complete expression and rejects input with anything left after it, such as the
	 * second name in "a b".
	 */
	public Expression parse() throws ProgramException, IOException {
		Expression e = parseOne();
		if (t.nextToken()) {
			throw syntaxException(ErrorCode.UNEXPECTED_TOKEN);
		}
		return e;
	}
	
	/**
	 * Writes the subtree in postfix order (left, right, then the node's own element) starting at
	 * pos, and returns the next free index. A unary operator has only a right child.
	 */
	private int flatten(ExprNode node, Expression.ExprElem[] expr, int pos) {
		if (node.isOperator()) {
			if (node.isUnaryOperator()) {
				assert node.left == null : "unary operator has left";
				assert !node.right.isOperator() || node.right.isUnaryOperator() : "right of unary operator can not be binary operator";
				pos = flatten(node.right, expr, pos);
			} else {
				assert node.left != null : "binary operator has no left";
				assert node.right != null : "binary operator has no right";
				pos = flatten(node.left, expr, pos);
				pos = flatten(node.right, expr, pos);
			}
		} 
		assert node.expr != null : "empty expr node";
		expr[pos++] = node.expr;
		return pos;
	}

	/**
	 * An operand is a leaf, a unary operator uses only right, and a binary operator uses both
	 * sides.
	 */
	private static final class ExprNode {
		ExprNode left;
		ExprNode right;
		Expression.ExprElem expr;
		
		ExprNode() {
		}
		
		ExprNode(Expression.ExprElem expr) {
			this.expr = expr;
		}
		
		boolean isOperator() {
			return expr instanceof Expression.Op;
		}
		
		boolean isUnaryOperator() {
			return expr instanceof Expression.Op && ((Expression.Op)expr).op.isUnary();
		}
		
		/**
		 * Compare operator priorities.
		 */
		public int compareTo(ExprNode other) {
			assert other.isOperator() : "can compare operators only";
			assert this.isOperator() : "can compare operators only";
			// The result is the difference of priority values, so a negative result means this
			// operator binds tighter when parseOne places it.
			int p1 = ((Expression.Op)expr).op.priority;
			int p2 = ((Expression.Op)other.expr).op.priority;
			return p1 - p2;
		}
	}
}
