/*
 * Holds a parsed DCFL expression as a flat array of elements in postfix order, where operands come
 * before the Op that combines them. The element kinds cover constants, names, this, nested and
 * deferred expressions, calls, member and Java field access, and three forms of indexing. Each
 * element records the line and column it came from, so errors can point at it.
 */
package raltavio.util.dcfl.core;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed expression: its elements in postfix order.
 */
public class Expression implements Serializable {
	final ExprElem[] list;

	public Expression(ExprElem[] list) {
		this.list = list;
	}

	public abstract static class ExprElem implements Serializable {
		int line;
		int column;

		boolean isOperator() {
			return false;
		}
	}

	public static class Op extends ExprElem {
		final Operator op;

		public Op(Operator op) {
			this.op = op;
		}

		@Override
		boolean isOperator() {
			return true;
		}
	}

	public static class Constant extends ExprElem {
		final Object value;

		public Constant(Object value) {
			this.value = value;
		}
	}

	public static class Name extends ExprElem {
		final String name;

		public Name(String name) {
			this.name = name;
		}
	}

	public static class ThisRef extends ExprElem {
	}

	public static class SubExpr extends ExprElem {
		/**
		 * Left null until it is assigned after construction.
		 */
		Expression expr;
	}

	/** A { ... } expression handed to a function. */
	public static class ExprDef extends ExprElem {
		/**
		 * The block is handed over unevaluated, so a function can evaluate it per element, as sort
		 * does with its key.
		 */
		final Expression expr;

		public ExprDef(Expression expr) {
			this.expr = expr;
		}
	}

	public static class Invoke extends ExprElem {
		final ExprElem target;
		/**
		 * Holds one Expression per argument, filled after construction; an empty list is a call
		 * with no arguments.
		 */
		final List<Expression> paramList = new ArrayList<Expression>();

		public Invoke(ExprElem target) {
			this.target = target;
		}
	}

	public static class Access extends ExprElem {
		final ExprElem target;
		final String name;

		public Access(ExprElem target, String name) {
			this.target = target;
			this.name = name;
		}
	}

	/** An access whose member type is known before evaluation. */
	public static class TypedAccess extends Access {
		final Class<?> type;

		/**
		 * Takes the target and position from the untyped access it replaces, so errors still point
		 * at the original source.
		 */
		public TypedAccess(Access a, String name, Class<?> type) {
			super(a.target, name);
			this.type = type;
			line = a.line;
			column = a.column;
		}
	}

	public static class JavaFieldAccess extends ExprElem {
		final ExprElem target;
		/**
		 * Field is not Serializable, so this field is transient and comes back null after the
		 * expression is deserialized.
		 */
		final transient Field field;

		public JavaFieldAccess(ExprElem target, Field field) {
			this.target = target;
			this.field = field;
		}
	}

	/** a[start] */
	public static class IndexAccess extends ExprElem {
		final ExprElem target;
		final Expression start;

		public IndexAccess(ExprElem target, Expression start) {
			this.target = target;
			this.start = start;
		}
	}

	/** a[start..] and a[start..end] */
	public static class RangeAccess extends ExprElem {
		final ExprElem target;
		final Expression start;
		final Expression end;

		public RangeAccess(ExprElem target, Expression start, Expression end) {
			this.target = target;
			this.start = start;
			this.end = end;
		}
	}

	/** a[start:length] */
	public static class StartLengthAccess extends ExprElem {
		final ExprElem target;
		final Expression start;
		final Expression length;

		public StartLengthAccess(ExprElem target, Expression start, Expression length) {
			this.target = target;
			this.start = start;
			this.length = length;
		}
	}
}
