package dcel;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

public class Expression
{
	abstract static class ExpressionPart
	{
		private final int line;
		ExpressionPart prev, next;
		ExpressionPart(int line) { this.line = line; }
		public int getLine() { return line; }
		abstract void evaluate(EvalContext ctx);
		abstract DCELType type();
		
		ExpressionPart reparent(VarLookupContext block)
		{
			return this;
		}
	}
	
	abstract static class Op extends ExpressionPart
	{
		final Operator op;
		Op(int line, Operator op) { super(line); this.op = op; }
	}

	abstract static class InvokeOp extends ExpressionPart
	{
		InvokeOp(int line) { super(line); }
	}
	
	static class GenericInvoke extends InvokeOp
	{
		private final Expression[] expr;
		GenericInvoke(int line, Expression[] expr) { super(line); this.expr = expr; }
		void evaluate(EvalContext ctx)
		{
			Object value = ctx.pop();
			if (value == null)
				throw new InvalidProgramException("access to void", ctx);
			if (value instanceof Variables && expr.length == 1)
			{
				ctx.push(ObjectInvoke.readObject(ctx, value, expr[0].getSymbolReference(ctx)));
			}
			else if (value instanceof Function)
			{
				Object[] params = new Object[expr.length];
				for (int i=0; i<params.length; i++)
					params[i] = expr[i].evaluate(ctx);
				ctx.push(((Function) value).evaluate(ctx, params));
			}
			else if (DCELType.ARRAY.isCompatible(value))
			{
				for (Expression e: expr)
				{
					if (!DCELType.ARRAY.isCompatible(value))
						throw new InvalidProgramException("array access to non-array", ctx);
					Object index = e.evaluate(ctx);
					if (!(index instanceof Integer))
						throw new InvalidProgramException("array index not integer", ctx);
					int i = (Integer) index;
					try
					{
						if (value instanceof String)
							value = (int) ((String) value).charAt(i);
						else
							value = ((Object[]) value)[i];
					}
					catch (IndexOutOfBoundsException ex)
					{
						throw new InvalidProgramException("invalid array index " + i, ctx);
					}
				}
				ctx.push(value);
			}
			else if (DCELType.OBJECT.isCompatible(value) && expr.length == 1)
			{
				ctx.push(ObjectInvoke.readObject(ctx, value, expr[0].getSymbolReference(ctx)));
			}
			else
				throw new InvalidProgramException("invalid object access", ctx);
		}

		DCELType type() { return DCELType.ANY; }
		
		ExpressionPart reparent(VarLookupContext block)
		{
			Expression[] e = new Expression[expr.length];
			for (int i=0; i<e.length; i++)
				e[i] = expr[i].reparent(block);
			return new GenericInvoke(getLine(), e);
		}
	}
	
	static class FunctionInvoke extends InvokeOp
	{
		private final Expression[] expr;
		FunctionInvoke(int line, Expression[] expr) { super(line); this.expr = expr; }
		void evaluate(EvalContext ctx)
		{
			Object value = ctx.pop();
			if (!(value instanceof Function))
				throw new InvalidProgramException("not a function", ctx);
			Object[] params = new Object[expr.length];
			for (int i=0; i<params.length; i++)
				params[i] = expr[i].evaluate(ctx);
			ctx.push(((Function) value).evaluate(ctx, params));
		}

		DCELType type() { return DCELType.ANY; }
		
		ExpressionPart reparent(VarLookupContext block)
		{
			Expression[] e = new Expression[expr.length];
			for (int i=0; i<e.length; i++)
				e[i] = expr[i].reparent(block);
			return new FunctionInvoke(getLine(), e);
		}
	}
	
	static class ArrayInvoke extends InvokeOp
	{
		private final Expression[] expr;
		ArrayInvoke(int line, Expression[] expr) { super(line); this.expr = expr; }
		void evaluate(EvalContext ctx)
		{
			Object value = ctx.pop();
			if (value == null)
				throw new InvalidProgramException("array access to void", ctx);
			for (Expression e: expr)
			{
				if (!DCELType.ARRAY.isCompatible(value))
					throw new InvalidProgramException("array access to non-array", ctx);
				Object index = e.evaluate(ctx);
				if (!(index instanceof Integer))
					throw new InvalidProgramException("array index not integer", ctx);
				int i = (Integer) index;
				try
				{
					if (value instanceof String)
						value = (int) ((String) value).charAt(i);
					else
						value = ((Object[]) value)[i];
				}
				catch (IndexOutOfBoundsException ex)
				{
					throw new InvalidProgramException("invalid array index " + i, ctx);
				}
			}
			ctx.push(value);
		}
		
		DCELType type() { return DCELType.ANY; }
		
		ExpressionPart reparent(VarLookupContext block)
		{
			Expression[] e = new Expression[expr.length];
			for (int i=0; i<e.length; i++)
				e[i] = expr[i].reparent(block);
			return new ArrayInvoke(getLine(), e);
		}
	}
	
	static class ObjectInvoke extends InvokeOp
	{
		private final String name;
		ObjectInvoke(int line, String name) { super(line); this.name = name; }
		void evaluate(EvalContext ctx)
		{
			Object value = ctx.pop();
			if (value == null)
				throw new InvalidProgramException("object access to void", ctx);
			if (value instanceof Variables)
				ctx.push(readObject(ctx, value, name));
			else if (DCELType.OBJECT.isCompatible(value))
				ctx.push(readObject(ctx, value, name));
			else
				throw new InvalidProgramException(name + ": invalid object access, source operand not object", ctx);
		}
		
		DCELType type() { return DCELType.ANY; }
		
		static Object readObject(EvalContext ctx, Object o, String var)
		{
			if (o instanceof Variables)
			{
				Variables obj = (Variables) o;
				VariableInfo vi = obj.getVar(var);
				if (vi == null)
					throw new InvalidProgramException(var + ": object has no such variable", ctx);
				return obj.get(ctx, vi);
			}
			else
			{
				Member m;
				try
				{
					m = o.getClass().getField(var);
				}
				catch (NoSuchFieldException ex)
				{
					m = null;
					for (Method meth: o.getClass().getMethods())
					{
						if (var.equals(meth.getName()))
						{
							m = meth;
							break;
						}
					}
				}
				if (m == null)
				{
					String getterName = "get" + Character.toUpperCase(var.charAt(0)) + var.substring(1);
					try
					{
						Method meth = o.getClass().getMethod(getterName);
						return new JavaFunction(o, meth).evaluate(ctx);
					}
					catch (NoSuchMethodException ex)
					{
						throw new InvalidProgramException(var + ": object has no such variable", ctx);
					}
				}
				if (m instanceof Field)
				{
					try
					{
						return ((Field) m).get(o);
					}
					catch (IllegalAccessException ex)
					{
						throw new InvalidProgramException(var + ": invalid object access: " + ex.getMessage(), ctx);
					}
				}
				else
				{
					// assume it is a Method
					return new JavaFunction(o, (Method) m);
				}
			}
		}
	}
	
	abstract static class LiteralValue extends ExpressionPart
	{
		LiteralValue(int line) { super(line); }
	}
	
	private static class LiteralNumber extends LiteralValue
	{
		final Integer value;
		LiteralNumber(String value, int line)
		{
			super(line);
			if (value.startsWith("0"))
			{
				if (value.length() > 2 && (value.charAt(1) == 'x' || value.charAt(1) =='X'))
				{
					value = value.substring(2);
					if (value.length() > 8)
						throw new NumberFormatException(value);
					int val = 0;
					for (char c: value.toCharArray())
					{
						val <<= 4;
						if (c >= '0' && c <= '9')
							val |= c - '0';
						else if (c >= 'a' && c <= 'f')
							val |= c - 'a' + 10;
						else if (c >= 'A' && c <= 'F')
							val |= c - 'A' + 10;
						else
							throw new NumberFormatException(value);
					}
					this.value = Integer.valueOf(val);
				}
				else if (value.length() > 2 && (value.charAt(1) == 'b' || value.charAt(1) =='B'))
				{
					value = value.substring(2);
					if (value.length() > 32)
						throw new NumberFormatException(value);
					int val = 0;
					for (char c: value.toCharArray())
					{
						val <<= 1;
						if (c == '0')
							;
						else if (c == '1')
							val |= 1;
						else
							throw new NumberFormatException(value);
					}
					this.value = Integer.valueOf(val);
				}
				else
					this.value = Integer.valueOf(Integer.parseInt(value, 8));
			}
			else
				this.value = Integer.valueOf(value);
		}
		LiteralNumber(Integer value, int line) { super(line); this.value = value; }
		void evaluate(EvalContext ctx) { ctx.push(this.value); }
		DCELType type() { return DCELType.INTEGER; }
	}

	private static class LiteralTrue extends LiteralValue
	{
		LiteralTrue(int line) { super(line); }
		void evaluate(EvalContext ctx) { ctx.push(Boolean.TRUE); }
		DCELType type() { return DCELType.BOOLEAN; }
	}

	private static class LiteralFalse extends LiteralValue
	{
		LiteralFalse(int line) { super(line); }
		void evaluate(EvalContext ctx) { ctx.push(Boolean.FALSE); }
		DCELType type() { return DCELType.BOOLEAN; }
	}

	private static class LiteralVoid extends LiteralValue
	{
		LiteralVoid(int line) { super(line); }
		void evaluate(EvalContext ctx) { ctx.push(null); }
		DCELType type() { return DCELType.ANY; }
	}

	private static class LiteralString extends LiteralValue
	{
		final String string;
		LiteralString(String string, int line) { super(line); this.string = string; }
		void evaluate(EvalContext ctx) { ctx.push(string); }
		DCELType type() { return DCELType.ARRAY; }
	}
	
	private static class SymbolReference extends ExpressionPart
	{
		final String name;
		SymbolReference(String name, int line) { super(line); this.name = name; }
		
		void evaluate(EvalContext ctx)
		{
			if (ctx.isInObject())
			{
				Variables obj = ctx.getCurrentObjectVariables();
				VariableInfo var = obj.getVar(name);
				if (var != null)
				{
					ctx.push(obj.get(var));
					return;
				}
			}
			VariableInfo var = ctx.getRootScope().getVar(name);
			if (var != null)
			{
				ctx.push(ctx.getRootScope().get(var));
				return;
			}
			throw new InvalidProgramException(name + ": no such variable", ctx);
		}
	
		DCELType type() { return DCELType.ANY; }
		
		ExpressionPart reparent(VarLookupContext block)
		{
			VariableInfo.ParseLocation loc = block.lookupVariable(name);
			if (loc != null)
				return new BoundSymbolReference(loc, getLine());
			return this;
		}
	}

	private static class BoundSymbolReference extends ExpressionPart
	{
		final VariableInfo.ParseLocation var;
		BoundSymbolReference(VariableInfo.ParseLocation var, int line) { super(line); this.var = var; }
		
		void evaluate(EvalContext ctx)
		{
			ctx.push(ctx.getScope(var.scopeIndex).get(ctx, var.vi));
		}
	
		DCELType type() { return var.vi.type; }
		
		BoundSymbolReference reparent(VarLookupContext block)
		{
			VariableInfo.ParseLocation loc = block.lookupVariable(var.vi.name);
			if (loc == null)
				throw new IllegalStateException();
			if (loc.scopeIndex == var.scopeIndex && loc.vi.index == var.vi.index)
				return this;
			return new BoundSymbolReference(loc, getLine());
		}
	}

	private static class ReturnReference extends ExpressionPart
	{
		ReturnReference(int line) { super(line); }
		void evaluate(EvalContext ctx) { ctx.push(ctx.getCurrentReturn()); }
		DCELType type() { return DCELType.ANY; }
	}
	
	private static class ThisReference extends ExpressionPart
	{
		ThisReference(int line) { super(line); }
		void evaluate(EvalContext ctx)
		{
			Object ths = ctx.getCurrentObject();
			if (ths == null)
				throw new InvalidProgramException("not in object", ctx);
			ctx.push(ths);
		}
		DCELType type() { return DCELType.OBJECT; }
	}

	private static class ThisFuncReference extends ExpressionPart
	{
		ThisFuncReference(int line) { super(line); }
		void evaluate(EvalContext ctx)
		{
			Object f = ctx.getCurrentFunction();
			if (f == null)
				throw new InvalidProgramException("not in function", ctx);
			ctx.push(f);
		}
		DCELType type() { return DCELType.FUNCTION; }
	}

	private static class SubExpression extends ExpressionPart
	{
		final Expression expr;
		SubExpression(Expression expr, int line) { super(line); this.expr = expr; }
		void evaluate(EvalContext ctx)
		{
			ctx.push(expr.evaluate(ctx));
		}
		DCELType type() { return DCELType.ANY; }
		
		SubExpression reparent(VarLookupContext block)
		{
			return new SubExpression(expr.reparent(block), getLine());
		}
	}
	
	private static class BlockExpression extends ExpressionPart
	{
		final CodeBlock block;
		BlockExpression(CodeBlock block, int line) { super(line); this.block = block; }
		void evaluate(EvalContext ctx)
		{
			EvalContext subctx = new EvalContext(ctx, block);
			subctx.evaluate();
			ctx.push(subctx.getCurrentReturn());
		}
		DCELType type() { return DCELType.ANY; }
		
		BlockExpression reparent(VarLookupContext block)
		{
			return new BlockExpression(this.block.reparent(block), getLine());
		}
	}
	
	private static class ForEachExpression extends ExpressionPart
	{
		private final VariableInfo loopVar;
		private final Expression elementsExpr;
		private final CodeBlock block;
		
		ForEachExpression(Tokenizer toks, CodeBlock block, Statement stmt)
		{
			super(toks.line());
			String loopVarName = toks.requireToken();
			int loopVarLine = toks.line();
			DCELType loopVarType = DCELType.ANY;
			if (!Names.isValidName(loopVarName, true))
				throw new ProgramParseException(loopVarName + ": invalid symbol name", toks);
			String tok = toks.requireToken();
			if (":".equals(tok))
			{
				loopVarType = DCELType.parse(toks);
			}
			else
				toks.rewind();
			loopVar = new VariableInfo(loopVarName, false, 0, loopVarType, false, loopVarLine, true);
			tok = toks.requireToken();
			if (!"in".equals(tok))
				toks.rewind();
			elementsExpr = new Expression(toks, block, stmt);
			this.block = new CodeBlock(block, toks, false, true, false, loopVar);
		}
		
		private ForEachExpression(ForEachExpression from, VarLookupContext parent)
		{
			super(from.getLine());
			this.loopVar = from.loopVar;
			this.elementsExpr = from.elementsExpr.reparent(parent);
			this.block = from.block.reparent(parent);
		}
		
		void evaluate(EvalContext ctx)
		{
			Object elements = elementsExpr.evaluate(ctx);
			if (!(elements instanceof Function) && !DCELType.ARRAY.isCompatible(elements))
				throw new InvalidProgramException("incompatible value for foreach", ctx);
			int iterCount;
			EvalContext subctx = new EvalContext(ctx, this.block);
			Variables loopScope = subctx.variables;
			Object rv = null;
			if (elements instanceof String)
				iterCount = ((String) elements).length();
			else if (elements instanceof Object[])
				iterCount = ((Object[]) elements).length;
			else
				iterCount = -1;
			for (int i=0; iterCount==-1 || i<iterCount; i++)
			{
				Object var;
				if (elements instanceof Function)
				{
					var = ((Function) elements).evaluate(ctx);
					if (var == null)
						break; // end of collection
				}
				else if (elements instanceof String)
					var = (int) ((String) elements).charAt(i);
				else
					var = ((Object[]) elements)[i];
				loopScope.set(subctx, this.loopVar, var);
				subctx.setCurrentReturn(rv);
				subctx.evaluate();
				rv = subctx.getCurrentReturn();
				if (subctx.getBreak())
					break;
				subctx.clear();
			}
			ctx.push(rv);
		}

		DCELType type() { return DCELType.ANY; }
		
		ForEachExpression reparent(VarLookupContext parent)
		{
			return new ForEachExpression(this, parent);
		}
	}

	private static class LoopExpression extends ExpressionPart
	{
		final Expression test;
		final Op op;
		final CodeBlock block;

		LoopExpression(Expression test, CodeBlock block, Op op, int line) { super(line); this.test = test; this.block = block; this.op = op; }
		void evaluate(EvalContext ctx)
		{
			EvalContext subctx = new EvalContext(ctx, this.block);
			boolean first = true;
			for (;;)
			{
				Object tv = test.evaluate(ctx);
				if (!(tv instanceof Boolean))
					throw new InvalidProgramException("loop test not boolean", ctx);
				if (!((Boolean) tv))
					break;
				subctx.evaluate();
				Object ret = subctx.getCurrentReturn();
				if (ret == null)
					break;
				if (!first)
					op.evaluate(ctx);
				else
					first = false;
				ctx.push(ret);
				if (subctx.getBreak())
					break;
				subctx.clear();
			}
		}
		DCELType type() { return DCELType.ANY; }
		
		LoopExpression reparent(VarLookupContext block)
		{
			return new LoopExpression(test.reparent(block), this.block.reparent(block), op, getLine());
		}
	}

	private static class VoidLoopExpression extends ExpressionPart
	{
		final Expression test;
		final CodeBlock block;

		VoidLoopExpression(Expression test, CodeBlock block, int line) { super(line); this.test = test; this.block = block; }
		void evaluate(EvalContext ctx)
		{
			EvalContext subctx = new EvalContext(ctx, block);
			for (;;)
			{
				Object tv = test.evaluate(ctx);
				if (!(tv instanceof Boolean))
					throw new InvalidProgramException("loop test not boolean", ctx);
				if (!((Boolean) tv))
					break;
				subctx.evaluate();
				if (subctx.getCurrentReturn() != null)
					throw new InvalidProgramException("voidloop returned a value", ctx);
				if (subctx.getBreak())
					break;
				subctx.clear();
			}
			ctx.push(null);
		}
		DCELType type() { return DCELType.ANY; }
		
		VoidLoopExpression reparent(VarLookupContext block)
		{
			return new VoidLoopExpression(test.reparent(block), this.block.reparent(block), getLine());
		}
	}

	private static class ListLoopExpression extends ExpressionPart
	{
		final Expression test;
		final CodeBlock block;

		ListLoopExpression(Expression test, CodeBlock block, int line) { super(line); this.test = test; this.block = block; }
		void evaluate(EvalContext ctx)
		{
			EvalContext subctx = new EvalContext(ctx, this.block);
			ArrayList<Object> rv = new ArrayList<Object>();
			for (;;)
			{
				Object tv = test.evaluate(ctx);
				if (!(tv instanceof Boolean))
					throw new InvalidProgramException("loop test not boolean", ctx);
				if (!((Boolean) tv))
					break;
				subctx.evaluate();
				Object ret = subctx.getCurrentReturn();
				if (ret != null)
					rv.add(ret);
				if (subctx.getBreak())
					break;
				subctx.clear();
			}
			ctx.push(rv.toArray());
		}
		DCELType type() { return DCELType.ARRAY; }
		
		ListLoopExpression reparent(VarLookupContext block)
		{
			return new ListLoopExpression(test.reparent(block), this.block.reparent(block), getLine());
		}
	}

	private static class FileImportExpression extends ExpressionPart
	{
		final CodeBlock block;
		FileImportExpression(CodeBlock block, int line) { super(line); this.block = block; }
		
		void evaluate(EvalContext ctx)
		{
			EvalContext subctx = new EvalContext(ctx, this.block);
			subctx.evaluate();
			ctx.push(subctx.getCurrentReturn());
			if (ctx.variables == ctx.getCurrentObject())
			{
				for (VariableInfo vi: this.block.variables)
				{
					if (vi != null)
					{
						Object value = subctx.variables.get(vi);
						if (value instanceof Function)
						{
							Function f = (Function) value;
							if (f.getObject() == null)
							{
								if (f instanceof DCELFunction)
									value = new DCELFunction(ctx, (Variables) ctx.getCurrentObject(), (DCELFunction) f);
								else
									value = f.copy((Variables) ctx.getCurrentObject());
							}
						}
						ctx.variables.set(vi.name, value);
					}
				}
			}
			else
			{
				for (VariableInfo vi: this.block.variables)
				{
					if (vi != null)
						ctx.variables.set(vi.name, subctx.variables.get(vi));
				}
			}
		}
		DCELType type() { return DCELType.ANY; }
		
		FileImportExpression reparent(VarLookupContext block)
		{
			return new FileImportExpression(this.block.reparent(block), getLine());
		}
	}

	private static class LiteralArray extends LiteralValue
	{
		final Expression[] values;
		
		private LiteralArray(LiteralArray copy, VarLookupContext block)
		{
			super(copy.getLine());
			values = new Expression[copy.values.length];
			for (int i=0; i<values.length; i++)
				values[i] = copy.values[i].reparent(block);
		}
		
		LiteralArray(Tokenizer toks, CodeBlock block, Statement stmt)
		{
			super(toks.line());
			Expression[] values = new Expression[3];
			int nvalues = 0;
			for (;;)
			{
				String token = toks.requireToken();
				if ("}".equals(token))
					break;
				toks.rewind();
				if (nvalues == values.length)
					values = Arrays.copyOf(values, 3*values.length/2);
				values[nvalues++] = new Expression(toks, block, stmt, "}");
			}
			if (nvalues != values.length)
				this.values = Arrays.copyOf(values, nvalues);
			else
				this.values = values;
		}
		void evaluate(EvalContext ctx)
		{
			Object[] ar = new Object[this.values.length];
			for (int i=0; i<this.values.length; i++)
				ar[i] = values[i].evaluate(ctx);
			ctx.push(ar);
		}
		DCELType type() { return DCELType.ARRAY; }
		
		LiteralArray reparent(VarLookupContext block)
		{
			return new LiteralArray(this, block);
		}
	}

	private static class LiteralFunction extends LiteralValue
	{
		final Function f;

		LiteralFunction(Tokenizer toks, CodeBlock parent)
		{
			super(toks.line());
			toks.requireToken("{");
			VariableInfo[] params = new VariableInfo[0];
			DCELType returnType = DCELType.ANY;
			String token;
			for(;;)
			{
				token = toks.requireToken();
				if ("}".equals(token))
					break;
				if (params.length == 0 && "return".equals(token) && returnType == DCELType.ANY)
				{
					toks.requireToken(":");
					returnType = DCELType.parse(toks);
					continue;
				}
				else if (!Names.isValidName(token, true))
					throw new ProgramParseException("unexpected " + token, toks);
				DCELType type = DCELType.ANY;
				String typeCheck = toks.requireToken();
				if (":".equals(typeCheck))
				{
					type = DCELType.parse(toks);
				}
				else
					toks.rewind();
				VariableInfo var = new VariableInfo(token, false, params.length, type, false, toks.line(), true);
				params = Arrays.copyOf(params, params.length+1);
				params[var.index] = var;
			}
			CodeBlock block = new CodeBlock(parent, toks, false, true, true, params);
			f = new DCELFunction(block, returnType, params);
		}
		void evaluate(EvalContext ctx) { ctx.push(f); }
		DCELType type() { return DCELType.FUNCTION; }
	}
	
	private static class LiteralObject extends LiteralValue
	{
		private final CodeBlock block;
		LiteralObject(Tokenizer toks, CodeBlock parent)
		{
			super(toks.line());
			block = new CodeBlock(parent, toks, true, true, false);
		}
		private LiteralObject(CodeBlock block, int line) { super(line); this.block = block; }
		void evaluate(EvalContext ctx)
		{
			EvalContext mkObjCtx = new EvalContext(ctx, block, true);
			mkObjCtx.evaluate();
			ctx.push(mkObjCtx.getCurrentObject());
		}
		DCELType type() { return DCELType.OBJECT; }
		
		LiteralObject reparent(VarLookupContext block)
		{
			return new LiteralObject(this.block.reparent(block), getLine());
		}
	}

	private static class ExtendObject extends ExpressionPart
	{
		private final Expression objExpr;
		private final CodeBlock block;
		
		ExtendObject(Tokenizer toks, CodeBlock parent, Statement stmt)
		{
			super(toks.line());
			objExpr = new Expression(toks, parent, stmt);
			block = new CodeBlock(parent, toks, true, true, false);
		}
		
		private ExtendObject(ExtendObject copy, VarLookupContext newParent)
		{
			super(copy.getLine());
			objExpr = copy.objExpr.reparent(newParent);
			block = copy.block.reparent(newParent);
		}
		
		void evaluate(EvalContext ctx)
		{
			Object obj = objExpr.evaluate(ctx);
			if (obj instanceof Variables)
				ctx.push(((Variables) obj).extend(ctx, block));
			else if (DCELType.OBJECT.isCompatible(obj))
				throw new InvalidProgramException("can not extend native objects", ctx);
			else
				throw new InvalidProgramException("incompatible type for extend", ctx);
		}
		DCELType type() { return DCELType.OBJECT; }
		
		ExtendObject reparent(VarLookupContext block)
		{
			return new ExtendObject(this, block);
		}
	}

	private static class IfElseExpression extends ExpressionPart
	{
		final Expression test;
		final Expression onTest, notOnTest;
		IfElseExpression(Expression test, Expression onTest, Expression notOnTest, int line)
		{
			super(line);
			this.test = test; this.onTest = onTest; this.notOnTest = notOnTest;
		}
		void evaluate(EvalContext ctx)
		{
			Object tv = test.evaluate(ctx);
			if (!(tv instanceof Boolean))
				throw new InvalidProgramException("if test not boolean", ctx);
			if ((Boolean) tv)
				ctx.push(onTest.evaluate(ctx));
			else
				ctx.push(notOnTest.evaluate(ctx));
		}
		DCELType type()
		{
			DCELType t1 = onTest.type();
			DCELType t2 = notOnTest.type();
			if (t1 == t2)
				return t1;
			return DCELType.ANY;
		}
		
		IfElseExpression reparent(VarLookupContext block)
		{
			return new IfElseExpression(test.reparent(block), onTest.reparent(block), notOnTest.reparent(block), getLine());
		}
	}

	private static class ExistsExpression extends ExpressionPart
	{
		private final String[] check;
		private final VariableInfo.ParseLocation firstVar;
		
		ExistsExpression(CodeBlock block, String[] check, int line)
		{
			super(line);
			this.check = check;
			firstVar = block.lookupVariable(check[0]);
		}
		private ExistsExpression(VariableInfo.ParseLocation firstVar, String[] check, int line)
		{
			super(line);
			this.check = check;
			this.firstVar = firstVar;
		}
		DCELType type() { return DCELType.BOOLEAN; }
		void evaluate(EvalContext ctx)
		{
			Object val;
			if (firstVar != null)
				val = ctx.getScope(firstVar.scopeIndex).get(ctx, firstVar.vi);
			else
			{
				Variables varSource = null;
				VariableInfo var = null;
				if (ctx.isInObject())
				{
					varSource = ctx.getCurrentObjectVariables();
					var = varSource.getVar(check[0]);
				}
				if (var == null)
				{
					varSource = ctx.getRootScope();
					var = varSource.getVar(check[0]);
					if (var == null)
					{
						ctx.push(Boolean.FALSE);
						return;
					}
				}
				val = varSource.get(var);
			}
			boolean exists = true;
			for (int i=1; i<check.length; i++)
			{
				if (val instanceof Variables)
				{
					Variables obj = (Variables) val;
					VariableInfo vi = obj.getVar(check[i]);
					if (vi == null)
					{
						exists = false;
						break;
					}
					val = obj.get(vi);
				}
				else if (DCELType.OBJECT.isCompatible(val))
				{
					Member m;
					try
					{
						m = val.getClass().getField(check[i]);
					}
					catch (NoSuchFieldException ex)
					{
						m = null;
						for (Method meth: val.getClass().getMethods())
						{
							if (check[i].equals(meth.getName()))
							{
								m = meth;
								break;
							}
						}
					}
					if (m == null)
					{
						exists = false;
						break;
					}
					if (m instanceof Field)
					{
						try
						{
							val = ((Field) m).get(val);
						}
						catch (IllegalAccessException ex)
						{
							throw new InvalidProgramException(ex.getMessage(), ctx);
						}
					}
					else
					{
						// assume it is a Method
						val = m;
					}
				}
				else
				{
					exists = false;
					break;
				}
			}
			ctx.push(exists);
		}
		
		ExistsExpression reparent(VarLookupContext block)
		{
			if (firstVar == null) // not bound to start with, so not bound to get with
				return this;
			VariableInfo.ParseLocation firstVar = block.lookupVariable(this.firstVar.vi.name);
			if (firstVar == null)
				throw new IllegalStateException();
			return new ExistsExpression(firstVar, this.check, getLine());
		}
	}
	
	private static boolean terminateOnValue(ExpressionPart last, Tokenizer toks)
	{
		if (last == null)
			return false; // no terminator
		if (last instanceof Op)
			return false; // value expected after operator
		toks.rewind();
		return true;
	}
	
	private final ExpressionPart[] expr;
	
	private Expression(ExpressionPart[] expr)
	{
		this.expr = expr;
	}
	
	Expression(Tokenizer toks, CodeBlock block, Statement stmt)
	{
		this(toks, block, stmt, null);
	}
	
	Expression(Tokenizer toks, CodeBlock block, Statement stmt, String breakToken)
	{
		ExpressionPart root = null, last = null, lastBranch = null;
		int nparts = 0;
		boolean oneOnly = "".equals(breakToken);
		for (;;)
		{
			String token = toks.next();
			if (token == null)
				break;
			
			Operator op = null;
			ExpressionPart part;
			if (toks.isSpecial())
			{
				op = toks.getOperator();
				if (op != null)
				{
					if ((op == Operator.ADD || op == Operator.SUBSTRACT) && (last == null || last instanceof Op))
					{
						if (op == Operator.ADD)
							op = Operator.POSITIVE;
						else op = Operator.NEGATIVE;
					}
					if (op.unary && last != null && !(last instanceof Op))
					{
						toks.rewind();
						break;
					}
					DCELType operandType;
					if (op.unary)
					{
						operandType = DCELType.ANY;
					}
					else if (lastBranch instanceof Op && ((Op) lastBranch).op.precedence <= op.precedence)
						operandType = lastBranch.type();
					else if (last != null)
						operandType = last.type();
					else operandType = DCELType.ANY;
					part = op.createOp(toks.line(), operandType, toks);
				}
				else if (";".equals(token))
				{
					toks.rewind();
					break;
				}
				else if ("(".equals(token))
				{
					if (terminateOnValue(last, toks))
						break;
					Expression e = new Expression(toks, block, stmt, ")");
					toks.requireToken(")");
					if (e.expr.length == 1)
						part = e.expr[0];
					else
						part = new SubExpression(e, e.expr[0].getLine());
				}
				else if (")".equals(token))
				{
					if (nparts != 0 && token.equals(breakToken))
					{
						toks.rewind();
						break;
					}
					throw new ProgramParseException("unexpected )", toks);
				}
				else if ("]".equals(token))
				{
					if (nparts != 0 && token.equals(breakToken))
					{
						toks.rewind();
						break;
					}
					throw new ProgramParseException("unexpected ]", toks);
				}
				else if ("[".equals(token))
				{
					if (nparts == 0)
						throw new ProgramParseException("unexpected [", toks);
					int line = toks.line();
					Expression[] params = new Expression[0];
					for (;;)
					{
						String t = toks.requireToken();
						if ("]".equals(t))
							break;
						toks.rewind();
						Expression param = new Expression(toks, block, stmt, "]");
						params = Arrays.copyOf(params, params.length+1);
						params[params.length-1] = param;
					}
					DCELType lastType = last.type();
					if (lastType == DCELType.OBJECT)
					{
						if (params.length > 1)
							throw new ProgramParseException("excess elements in object access", toks.getSource(), params[1].getLine(0));
						else if (params.length == 0)
							throw new ProgramParseException("invalid object access", toks.getSource(), line);
						part = new ObjectInvoke(line, params[0].getSymbolReference(toks));
					}
					else
					{
						if (lastType == DCELType.ARRAY)
						{
							if (params.length == 0)
								throw new ProgramParseException("invalid array access", toks.getSource(), line);
							part = new ArrayInvoke(line, params);
						}
						else if (lastType == DCELType.FUNCTION)
							part = new FunctionInvoke(line, params);
						else if (lastType == DCELType.ANY)
						{
							if (params.length == 0)
								part = new FunctionInvoke(line, params);
							else
								part = new GenericInvoke(line, params);
						}
						else
							throw new ProgramParseException("unexpected [", toks.getSource(), line);
					}
				}
				else if (".".equals(token))
				{
					int line = toks.line();
					if (nparts == 0 || (last instanceof Op))
						throw new ProgramParseException("unexpected .", toks);
					DCELType lastType = last.type();
					if (!(lastType == DCELType.ANY) && !(lastType == DCELType.OBJECT))
						throw new ProgramParseException("incompatible type for .", toks);
					String name = toks.requireToken();
					if (!Names.isValidName(name, true))
						throw new ProgramParseException("invalid symbol name", toks, name);
					part = new ObjectInvoke(line, name);
				}
				else if ("{".equals(token))
				{
					if (terminateOnValue(last, toks))
						break;
					part = new LiteralArray(toks, block, stmt);
				}
				else if ("}".equals(token))
				{
					if (nparts != 0 && token.equals(breakToken))
					{
						toks.rewind();
						break;
					}
					throw new ProgramParseException("unexpected }", toks);
				}
				else if (token.charAt(0) == '"')
				{
					if (terminateOnValue(last, toks))
						break;
					part = new LiteralString(parseString(token, toks), toks.line());
				}
				else if (token.charAt(0) == '\'')
				{
					if (terminateOnValue(last, toks))
						break;
					part = new LiteralNumber(parseChar(token, toks), toks.line());
				}
				else if (token.charAt(0) == '`')
				{
					if (terminateOnValue(last, toks))
						break;
					String fileName = token.substring(1,token.length()-1);
					InputStream f = null;
					CodeBlock subBlock;
					try
					{
						try
						{
							f = toks.resolveFile(fileName);
							Tokenizer fileTok = new Tokenizer(fileName, f, toks.getCharset(), toks.getSearchPath(), toks.getFileLoader());
							subBlock = new CodeBlock(block, fileTok, false, false, false);
						}
						finally
						{
							if (f != null)
								f.close();
						}
					}
					catch (IOException ex)
					{
						throw new ProgramParseException("reading " + fileName + " failed: " + ex.toString(), toks);
					}
					part = new FileImportExpression(subBlock, toks.line());
					for (VariableInfo vi: subBlock.variables)
						block.addVariable(vi, fileName, stmt.getIndex()-1);
				}
				else
				{
					throw new ProgramParseException("unexpected " + token, toks);
				}
			} // end specials handling
			else if (Character.isDigit(token.charAt(0)))
			{
				if (terminateOnValue(last, toks))
					break;
				try
				{
					part = new LiteralNumber(token, toks.line());
				}
				catch (NumberFormatException ex)
				{
					throw new ProgramParseException("invalid number", toks, token);
				}
			}
			else if ((op = Operator.getOperatorForWord(token)) != null)
			{
				if (op.unary && last != null && !(last instanceof Op))
				{
					toks.rewind();
					break;
				}
				DCELType operandType;
				if (op.unary)
				{
					operandType = DCELType.ANY;
				}
				else if (lastBranch instanceof Op && ((Op) lastBranch).op.precedence <= op.precedence)
					operandType = lastBranch.type();
				else if (last != null)
					operandType = last.type();
				else operandType = DCELType.ANY;
				part = op.createOp(toks.line(), operandType, toks);
			}
			else
			{
				if (terminateOnValue(last, toks))
					break;
				if ("func".equals(token))
					part = new LiteralFunction(toks, block);
				else if ("object".equals(token))
					part = new LiteralObject(toks, block);
				else if ("extend".equals(token))
					part = new ExtendObject(toks, block, stmt);
				else if ("block".equals(token))
				{
					int startLine = toks.line();
					CodeBlock subBlock = new CodeBlock(block, toks, false, true, false);
					part = new BlockExpression(subBlock, startLine);
				}
				else if ("loop".equals(token))
				{
					if (!(lastBranch instanceof Op))
						throw new ProgramParseException("unexpected loop", toks);
					if (((Op) lastBranch).op.unary)
						throw new ProgramParseException("unexpected loop", toks);
					int startLine = toks.line();
					Expression test = new Expression(toks, block, stmt);
					CodeBlock subBlock = new CodeBlock(block, toks, false, true, false);
					part = new LoopExpression(test, subBlock, (Op) lastBranch, startLine);
				}
				else if ("listloop".equals(token))
				{
					int startLine = toks.line();
					Expression test = new Expression(toks, block, stmt);
					CodeBlock subBlock = new CodeBlock(block, toks, false, true, false);
					part = new ListLoopExpression(test, subBlock, startLine);
				}
				else if ("voidloop".equals(token))
				{
					int startLine = toks.line();
					Expression test = new Expression(toks, block, stmt);
					CodeBlock subBlock = new CodeBlock(block, toks, false, true, false);
					part = new VoidLoopExpression(test, subBlock, startLine);
				}
				else if ("foreach".equals(token))
				{
					part = new ForEachExpression(toks, block, stmt);
				}
				else if ("return".equals(token))
				{
					part = new ReturnReference(toks.line());
				}
				else if ("this".equals(token))
					part = new ThisReference(toks.line());
				else if ("thisfunc".equals(token))
					part = new ThisFuncReference(toks.line());
				else if ("true".equals(token))
					part = new LiteralTrue(toks.line());
				else if ("false".equals(token))
					part = new LiteralFalse(toks.line());
				else if ("void".equals(token))
					part = new LiteralVoid(toks.line());
				else if ("if".equals(token))
				{
					int startLine = toks.line();
					Expression test = new Expression(toks, block, stmt);
					Expression onTest = new Expression(toks, block, stmt, "");
					toks.requireToken("else");
					Expression notOnTest = new Expression(toks, block, stmt, "");
					part = new IfElseExpression(test, onTest, notOnTest, startLine);
				}
				else if ("else".equals(token))
					throw new ProgramParseException("unexpected else", toks);
				else if ("exists".equals(token))
				{
					int startLine = toks.line();
					String check[] = new String[1];
					check[0] = toks.requireToken();
					if (!Names.isValidName(check[0], true))
						throw new ProgramParseException("invalid name", toks, check[0]);
					for (;;)
					{
						String t = toks.next();
						if (!".".equals(t))
						{
							toks.rewind();
							break;
						}
						t = toks.requireToken();
						if (!Names.isValidName(t, true))
							throw new ProgramParseException("invalid name", toks, t);
						check = Arrays.copyOf(check, check.length+1);
						check[check.length-1] = t;
					}
					part = new ExistsExpression(block, check, startLine);
				}
				else
				{
					// op=null <==> symbol reference
					VariableInfo.ParseLocation varloc = block.lookupVariable(token);
					if (varloc != null)
						part = new BoundSymbolReference(varloc, toks.line());
					else if (Names.isValidName(token, true))
						part = new SymbolReference(token, toks.line());
					else
						throw new ProgramParseException("reference to invalid variable", toks, token);
				}
			}
			
			if (root == null)
			{
				lastBranch = part;
				root = part;
			}
			else if (part instanceof InvokeOp)
			{
				part.prev = last;
				part.next = last.next;
				if (last.next != null)
					last.next.prev = part;
				last.next = part;
				if (last == lastBranch)
					lastBranch = part;
			}
			else if (!(lastBranch instanceof Op))
			{
				if (!(part instanceof Op))
					throw new ProgramParseException("expected operator", toks);
				// append to lastBranch
				part.prev = lastBranch;
				part.next = lastBranch.next;
				if (lastBranch.next != null)
					lastBranch.next.prev = part;
				lastBranch.next = part;
				lastBranch = part;
			}
			else if (!(part instanceof Op))
			{
				if (((Op) lastBranch).op.isCut())
				{
					if (lastBranch.next != null)
						throw new ProgramParseException("&& || confusion", toks);
					lastBranch.next = part;
					part.prev = lastBranch;
				}
				else
				{
					// insert as parent of lastBranch
					if (lastBranch.prev != null)
						lastBranch.prev.next = part;
					else root = part;
					part.prev = lastBranch.prev;
					part.next = lastBranch;
					lastBranch.prev = part;
				}
			}
			else
			{
				Op partOp = (Op) part;
				if (partOp.op.unary)
				{
					if (lastBranch instanceof Op && ((Op) lastBranch).op.isCut())
					{
						// move after cut
						part.next = lastBranch.next;
						part.prev = lastBranch;
						if (lastBranch.next != null)
							lastBranch.next.prev = part;
						lastBranch.next = part;
					}
					else
					{
						// move to parent of lastBranch
						if (lastBranch.prev != null)
							lastBranch.prev.next = part;
						else root = part;
						part.prev = lastBranch.prev;
						part.next = lastBranch;
						lastBranch.prev = part;
					}
				}
				else if (partOp.op.isCut())
				{
					if (lastBranch.next == null)
					{
						lastBranch.next = part;
						part.prev = lastBranch;
					}
					else if (last.next == null)
					{
						last.next = part;
						part.prev = last;
					}
					else throw new ProgramParseException("&& || confusion", toks);
				}
				else if (partOp.op.precedence > ((Op) lastBranch).op.precedence)
				{
					for (;;)
					{
						if (lastBranch instanceof Op && partOp.op.precedence < ((Op) lastBranch).op.precedence)
						{
							// insert as parent of lastBranch
							part.next = lastBranch;
							part.prev = lastBranch.prev;
							if (lastBranch.prev != null)
								lastBranch.prev.next = part;
							else root = part;
							lastBranch.prev = part;
							break;
						}
						if (lastBranch.next == null)
						{
							lastBranch.next = part;
							part.prev = lastBranch;
							break;
						}
						lastBranch = lastBranch.next;
					}
				}
				else
				{
					while (lastBranch != null && lastBranch instanceof Op && partOp.op.precedence < ((Op) lastBranch).op.precedence)
						lastBranch = lastBranch.prev;
					if (lastBranch == null)
					{
						root.prev = part;
						part.next = root;
						root = part;
					}
					else
					{
						part.next = lastBranch.next;
						part.prev = lastBranch;
						if (lastBranch.next != null)
							lastBranch.next.prev = part;
						lastBranch.next = part;
					}
				}
				lastBranch = part;
			}
			
			last = part;
			if (oneOnly && !(last instanceof Op))
			{
				String nt = toks.next();
				toks.rewind();
				if (".".equals(nt) || "[".equals(nt))
				{
					// expression continues
				}
				else
				{
					++nparts;
					break;
				}
			}
			++nparts;
		}
		if (nparts == 0)
		{
			throw new ProgramParseException("empty expression", toks.getSource(), toks.line());
		}
		expr = new ExpressionPart[nparts];
		int i = 0;
		ExpressionPart cur = root;
		while (i < nparts)
		{
			expr[i] = cur;
			++i;
			cur = cur.next;
		}
	}
	
	private static char convEscape(char c, Tokenizer toks)
	{
		switch (c)
		{
		case '"': return '"';
		case '\\': return '\\';
		case 'b': return '\u0007';
		case 'n': return '\n';
		case 'f': return '\f';
		case 't': return '\t';
		case 'r': return '\r';
		case '\'': return '\'';
		default:
			throw new ProgramParseException("invalid escape " + c, toks);
		}
	}
	
	private static String parseString(String token, Tokenizer toks)
	{
		String s = token.substring(1, token.length() - 1);
		int slashIdx = s.indexOf('\\');
		if (slashIdx == -1)
			return s;
		StringBuilder buf = new StringBuilder(s.length());
		for (; slashIdx != -1; slashIdx = s.indexOf('\\'))
		{
			if (slashIdx+1 == s.length())
				throw new ProgramParseException("invalid string", toks, token);
			buf.append(s.substring(0, slashIdx));
			buf.append(convEscape(s.charAt(slashIdx+1), toks));
			s = s.substring(slashIdx+2);
		}
		buf.append(s);
		return buf.toString();
	}
	
	private static Integer parseChar(String token, Tokenizer toks)
	{
		if (token.length() == 2)
			throw new ProgramParseException("invalid character", toks, token);
		if (token.charAt(1) == '\\')
		{
			if (token.length() > 4)
				throw new ProgramParseException("invalid character", toks, token);
			return Integer.valueOf(convEscape(token.charAt(2), toks));
		}
		else if (token.length() > 3)
			throw new ProgramParseException("invalid character", toks, token);
		else
			return Integer.valueOf((int) token.charAt(1));
	}
	
	Object evaluate(EvalContext ctx)
	{
		Object rv;
		Expression prevExpr = ctx.enterExpression(this);
		try
		{
			for (int exprPos=0; exprPos<expr.length; exprPos++)
			{
				ctx.stack.exprPos = exprPos;
				expr[exprPos].evaluate(ctx);
			}
			rv = ctx.pop();
		}
		catch (CutException ex)
		{
			rv = ex.value;
		}
		ctx.exitExpression(prevExpr);
		return rv;
	}
	
	int getLine(int partIndex)
	{
		if (partIndex >= this.expr.length)
			return expr[0].getLine();
		return expr[partIndex].getLine();
	}
	
	ExpressionPart getExpressionPart(int index)
	{
		return expr[index];
	}
	
	Expression reparent(VarLookupContext block)
	{
		if (expr.length == 1)
		{
			ExpressionPart newPart = expr[0].reparent(block);
			if (newPart == expr[0])
				return this;
			return new Expression(new ExpressionPart[] { newPart });
		}
		else
		{
			ExpressionPart[] newExpr = new ExpressionPart[expr.length];
			boolean isSame = true;
			for (int i=0; i<expr.length; i++)
			{
				newExpr[i] = expr[i].reparent(block);
				isSame &= (newExpr[i] == expr[i]);
			}
			if (isSame)
				return this;
			return new Expression(newExpr);
		}
	}
	
	DCELType type()
	{
		return expr[expr.length-1].type();
	}
	
	String getSymbolReference(EvalContext ctx)
	{
		if (expr.length == 1)
		{
			if (expr[0] instanceof SymbolReference)
				return ((SymbolReference) expr[0]).name;
			else if (expr[0] instanceof BoundSymbolReference)
				return ((BoundSymbolReference) expr[0]).var.vi.name;
		}
		throw new InvalidProgramException("not a symbol reference", ctx);
	}
	
	String getSymbolReference(Tokenizer toks)
	{
		if (expr.length == 1)
		{
			if (expr[0] instanceof SymbolReference)
				return ((SymbolReference) expr[0]).name;
			else if (expr[0] instanceof BoundSymbolReference)
				return ((BoundSymbolReference) expr[0]).var.vi.name;
		}
		throw new ProgramParseException("not a symbol reference", toks.getSource(), expr[0].getLine());
	}
	
	static void dumpTree(ExpressionPart ep, int indent)
	{
		for (; ep != null; ep = ep.next)
		{
			if (ep instanceof SubExpression)
				((SubExpression) ep).expr.dump(indent+1);
			else
			{
				for (int i=0; i<indent; i++)
					System.err.print("  ");
				if (ep instanceof LiteralNumber)
					System.err.println(((LiteralNumber) ep).value);
				else
					System.err.println(ep.getClass().getName());
			}
		}
	}
	
	void dump(int indent)
	{
		for (ExpressionPart ep: this.expr)
		{
			if (ep instanceof SubExpression)
				((SubExpression) ep).expr.dump(indent+1);
			else
			{
				for (int i=0; i<indent; i++)
					System.err.print("  ");
				if (ep instanceof LiteralNumber)
					System.err.println(((LiteralNumber) ep).value);
				else if (ep instanceof SymbolReference)
					System.err.println(ep.getClass().getName() + " [" + ((SymbolReference) ep).name + "]");
				else if (ep instanceof BoundSymbolReference)
				{
					VariableInfo.ParseLocation v = ((BoundSymbolReference) ep).var;
					System.err.println(ep.getClass().getName() + " [" + v.vi.name + "@" + v.scopeIndex + "]");
				}
				else
					System.err.println(ep.getClass().getName());
			}
		}
	}
}
