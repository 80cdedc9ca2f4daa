/*
 * Parses one statement of the form "target : expression" and runs it by evaluating the expression
 * and passing the value to an Assignment strategy. The constructor reads modifier keywords, then a
 * variable name or a keyword target, then an optional chain of ".name" and "[expr]" steps, and
 * picks the Assignment subclass from that shape. Variables found at parse time are held as a scope
 * index plus slot, while unresolved names are looked up by name at run time. reparent copies the
 * statement against a new lookup context and re-resolves non-local variables by name, keeping the
 * old object when nothing changed.
 */
package dcel;

import java.lang.reflect.Field;
import java.util.Arrays;

class Statement {
	/**
	 * Receives the already evaluated value of the statement. The default reparent returns the same
	 * object because subclasses without resolved variables have nothing to re-resolve.
	 */
	private static abstract class Assignment {
		abstract void assign(EvalContext ctx, Object value);
		
		Assignment reparent(VarLookupContext block) {
			return this;
		}
	}
	
	private static class VarAssignment extends Assignment {
		final VariableInfo.ParseLocation var;
		
		VarAssignment(VariableInfo.ParseLocation var) {
			this.var = var;
		}
		
		@Override
		void assign(EvalContext ctx, Object value) {
			// scopeIndex picks the scope frame from the context and vi picks the slot inside that
			// frame.
			ctx.getScope(var.scopeIndex).set(ctx, var.vi, value);
		}

		@Override
		VarAssignment reparent(VarLookupContext block) {
			// Local variables keep their location. Other variables are looked up by name, first in
			// the reparent context and then in its block, and a name that resolves to the same
			// scope and index reuses this object instead of allocating a new one.
			if(var.vi.local) return this;
			VariableInfo.ParseLocation newLoc = block.lookupVariable(var.vi.name);
			if(newLoc == null) newLoc = block.getBlock().lookupVariable(var.vi.name);
			if(newLoc == null) throw new IllegalStateException();
			if(newLoc.scopeIndex == var.scopeIndex && newLoc.vi.index == var.vi.index) return this;
			return new VarAssignment(newLoc);
		}
	}
	
	private static class ObjectInitVarAssignment extends Assignment {
		final VariableInfo.ParseLocation var;
		
		ObjectInitVarAssignment(VariableInfo.ParseLocation var) {
			// Object initialisation may only write into the object's own scope, which is index 0.
			if(var.scopeIndex != 0) throw new IllegalArgumentException();
			this.var = var;
		}
		
		@Override
		void assign(EvalContext ctx, Object value) {
			if(value instanceof DCELFunction) {
				DCELFunction f = (DCELFunction)value;
				// A function whose getObject() is null is replaced by a copy tied to the current
				// object before it is stored. Functions that already have an object are stored
				// unchanged.
				if(f.getObject() == null) f = new DCELFunction(ctx, (Variables)ctx.getCurrentObject(), f);
				ctx.getScope(var.scopeIndex).set(ctx, var.vi, f);
			} else if(value instanceof Function) {
				Function f = (Function)value;
				if(f.getObject() == null) f = f.copy((Variables)ctx.getCurrentObject());
				ctx.getScope(var.scopeIndex).set(ctx, var.vi, f);
			} else {
				ctx.getScope(var.scopeIndex).set(ctx, var.vi, value);
			}
		}

		@Override
		ObjectInitVarAssignment reparent(VarLookupContext block) {
			// Unlike VarAssignment, only the block's own lookup is consulted, and the variable
			// name is put in the exception message.
			VariableInfo.ParseLocation newLoc = block.getBlock().lookupVariable(var.vi.name);
			if(newLoc == null) throw new IllegalStateException(var.vi.name);
			if(newLoc.scopeIndex == var.scopeIndex && newLoc.vi.index == var.vi.index) return this;
			return new ObjectInitVarAssignment(newLoc);
		}
	}
	
	/**
	 * Each entry of invokes is either a String, from ".name", or an Expression. Every step except
	 * the last reads one level deeper into target, and the last step writes the value.
	 */
	private static abstract class InvokeAssignment extends Assignment {
		final Object[] invokes;
		
		InvokeAssignment(Object[] invokes) {
			this.invokes = invokes;
		}
		
		abstract Object getTarget(EvalContext ctx);
		
		@Override
		void assign(EvalContext ctx, Object value) {
			Object target = getTarget(ctx);

			// Example: "a.b[2] : v" has invokes {"b", expr 2}. Target a is an object, so b is read
			// from it, and that array then gets array[2] = v.
			for(int i = 0; i < invokes.length; i++) {
				if(DCELType.OBJECT.isCompatible(target)) {
					String attr;
					if(invokes[i] instanceof String)
						attr = (String)invokes[i];
					else
						attr = ((Expression)invokes[i]).getSymbolReference(ctx);

					if(i + 1 == invokes.length) {
						if(target instanceof Variables) {
							Variables obj = (Variables)target;
							VariableInfo var = obj.getVar(attr);
							if(var == null) throw new InvalidProgramException(attr + ": object has no such variable", ctx);
							if(value instanceof Function) {
								Function f = (Function)value;
								if(f.getObject() == null) {
									if(f instanceof DCELFunction) {
										value = new DCELFunction(ctx, (Variables)target, (DCELFunction)f);
									} else {
										value = f.copy((Variables)target);
									}
								}
							}
							obj.set(ctx, var, value);
						} else {
							// An object value that is not Variables is written through a public
							// Java field found by reflection.
							Field f;
							try {
								f = target.getClass().getField(attr);
							} catch(NoSuchFieldException ex) {
								throw new InvalidProgramException(attr + ": object has no such variable", ctx);
							}
							try {
								f.set(target, value);
							} catch(IllegalAccessException ex) {
								throw new InvalidProgramException(attr + ": invalid access to object: " + ex.getMessage(), ctx);
							}
						}
					} else {
						target = Expression.ObjectInvoke.readObject(ctx, target, attr);
					}
				} else if(DCELType.ARRAY.isCompatible(target)) {
					// Strings count as arrays for reading but are rejected as write targets.
					if(target instanceof String) throw new InvalidProgramException("string constant can not be modified", ctx);
					Object[] array = (Object[])target;
					if(invokes[i] instanceof String) throw new InvalidProgramException("object access target is an array", ctx);
					Expression expr = (Expression)invokes[i];
					Object index = expr.evaluate(ctx);
					if(!(index instanceof Integer)) throw new InvalidProgramException("array index not a number", ctx);
					int ind = (Integer)index;
					try {
						if(i + 1 == invokes.length) {
							array[ind] = value;
						} else {
							target = array[ind];
						}
					} catch(ArrayIndexOutOfBoundsException ex) {
						throw new InvalidProgramException("invalid array index " + ind, ctx);
					}
				} else throw new InvalidProgramException("access target not object nor array", ctx);
			}
		}
	}
	
	private static class InvokeReturnAssignment extends InvokeAssignment {
		InvokeReturnAssignment(Object[] invokes) {
			super(invokes);
		}
		
		@Override
		Object getTarget(EvalContext ctx) {
			return ctx.getCurrentReturn();
		}
	}
	
	private static class InvokeThisAssignment extends InvokeAssignment {
		InvokeThisAssignment(Object[] invokes) {
			super(invokes);
		}
		
		@Override
		Object getTarget(EvalContext ctx) {
			return ctx.getCurrentObject();
		}
	}
	
	private static class InvokeNamedVarAssignment extends InvokeAssignment {
		final String var;
		private final boolean objectInit;
		
		InvokeNamedVarAssignment(String var, Object[] invokes, boolean objectInit) {
			super(invokes);
			this.var = var;
			this.objectInit = objectInit;
		}
		
		@Override
		Object getTarget(EvalContext ctx) {
			// When a name was not resolved at parse time, the current object's variables are
			// searched first and then the root scope. In object initialisation the root-scope
			// fallback is refused.
			if(ctx.isInObject()) {
				Variables obj = ctx.getCurrentObjectVariables();
				VariableInfo vari = obj.getVar(var);
				if(vari != null) return obj.get(vari);
			}
			if(objectInit) throw new InvalidProgramException("can not change variables outside this object", ctx);
			VariableInfo vari = ctx.getRootScope().getVar(var);
			if(vari != null) return ctx.getRootScope().get(vari);
			throw new InvalidProgramException(var + ": unknown variable", ctx);
		}
		
		@Override
		InvokeAssignment reparent(VarLookupContext block) {
			// If the name now resolves, the step switches to a slot-based InvokeVarAssignment.
			// Under object initialisation this only happens when the name resolves to scope 0,
			// which matches the parse-time rule.
			VariableInfo.ParseLocation loc = block.lookupVariable(var);
			if(loc != null && (loc.scopeIndex == 0 || !objectInit))
				return new InvokeVarAssignment(loc, invokes);
			return this;
		}
	}
	
	private static class InvokeVarAssignment extends InvokeAssignment {
		final VariableInfo.ParseLocation var;
		
		InvokeVarAssignment(VariableInfo.ParseLocation var, Object[] invokes) {
			super(invokes);
			this.var = var;
		}
		
		@Override
		Object getTarget(EvalContext ctx) {
			return ctx.getScope(var.scopeIndex).get(ctx, var.vi);
		}

		@Override
		InvokeVarAssignment reparent(VarLookupContext block) {
			// Unlike VarAssignment, there is no fallback to the block's lookup here, so the name
			// must resolve in the reparent context itself.
			if(var.vi.local) return this;
			VariableInfo.ParseLocation newLoc = block.lookupVariable(var.vi.name);
			if(newLoc == null) throw new IllegalStateException();
			if(newLoc.scopeIndex == var.scopeIndex && newLoc.vi.index == var.vi.index) return this;
			return new InvokeVarAssignment(newLoc, invokes);
		}
	}
	
	private static class ReturnAssignment extends Assignment {
		static final ReturnAssignment INSTANCE = new ReturnAssignment();
		
		private ReturnAssignment() {
		}
		
		@Override
		void assign(EvalContext ctx, Object value) {
			ctx.setCurrentReturn(value);
		}
	}

	private static class VoidAssignment extends Assignment {
		static final VoidAssignment INSTANCE = new VoidAssignment();
		
		private VoidAssignment() {
		}
		
		@Override
		void assign(EvalContext ctx, Object value) {
		}
	}
	
	private static class BreakAssignment extends Assignment {
		static final BreakAssignment INSTANCE = new BreakAssignment();
		
		private BreakAssignment() {
		}
		
		@Override
		void assign(EvalContext ctx, Object value) {
			// Only a Boolean value sets the break flag. Any other value leaves the flag as it was.
			if(value instanceof Boolean)
				ctx.setBreak((Boolean)value);
		}
	}
	
	private static class ExitAssignment extends Assignment {
		static final ExitAssignment INSTANCE = new ExitAssignment();
		
		private ExitAssignment() {
		}

		@Override
		void assign(EvalContext ctx, Object value) {
			if(value instanceof Boolean)
				ctx.setExit((Boolean)value);
		}
	}
	
	final int line;
	final Expression expr;
	final Assignment assign;
	private final int statementIndex;
	
	/**
	 * The new statement is registered with rctx before assign and expr are reparented, so that
	 * both of them see this copy while they re-resolve.
	 */
	private Statement(Statement copy, ReparentContext rctx) {
		line = copy.line;
		statementIndex = copy.statementIndex;
		rctx.setStmt(this);
		assign = copy.assign.reparent(rctx);
		expr = copy.expr.reparent(rctx);
	}
	
	/**
	 * objectInit statements start as local. Each modifier and each type keyword may appear only
	 * once, and a name or target may appear only once.
	 */
	Statement(CodeBlock block, Tokenizer toks, boolean objectInit, int statementIndex) {
		this.statementIndex = statementIndex;
		boolean priv = false;
		boolean local = objectInit;
		boolean final_ = false;
		DCELType type = DCELType.ANY;
		String name = null;
		Keyword target = null;
		Object[] nameInvoke = null;
		outer:
		for(;;) {
			String tok = toks.requireToken();
			if(toks.isSpecial()) {
				if(tok.equals(":")) {
					// In the root block the local flag is dropped, even when "local" was written.
					if(local && block.isRoot()) local = false;
					if(name == null && target == null)
						throw new ProgramParseException("expected variable name", toks);
					line = toks.line();
					expr = new Expression(toks, block, this);
					if(name != null) {
						if(nameInvoke != null) {
							// A name followed by steps is never declared here, only looked up. If
							// the lookup fails, the name is resolved later at run time.
							VariableInfo.ParseLocation loc = block.lookupVariable(name);
							if(loc == null)
								assign = new InvokeNamedVarAssignment(name, nameInvoke, objectInit);
							else {
								if(objectInit && loc.scopeIndex != 0)
									throw new ProgramParseException("can not change variables outside this object", toks);
								assign = new InvokeVarAssignment(loc, nameInvoke);
							}
						} else if(objectInit) {
							// A plain name declares a variable in the block with the collected
							// modifiers and type.
							assign = new ObjectInitVarAssignment(block.addVariable(name, type, priv, local, final_, line, toks.getSource(), statementIndex));
						} else {
							assign = new VarAssignment(block.addVariable(name, type, priv, local, final_, line, toks.getSource(), statementIndex));
						}
					} else {
						if(target == null) throw new IllegalStateException();
						switch(target) {
						case BREAK:
							assign = BreakAssignment.INSTANCE;
							break;
						case EXIT:
							assign = ExitAssignment.INSTANCE;
							break;
						case VOID:
							assign = VoidAssignment.INSTANCE;
							break;
						case RETURN:
							if(nameInvoke != null) {
								assign = new InvokeReturnAssignment(nameInvoke);
							} else {
								assign = ReturnAssignment.INSTANCE;
							}
							break;
						case THIS:
							assign = new InvokeThisAssignment(nameInvoke);
							break;
						default:
							throw new IllegalStateException(target.name());
						}
					}
					break outer;
				} else {
					throw new ProgramParseException("unexpected " + tok, toks);
				}
			} else {
				Keyword kw = Keyword.getKeyword(tok);
				// RETURN and THIS fall through to the name branch because, like names, they can
				// carry an access chain.
				if(kw != null && kw != Keyword.RETURN && kw != Keyword.THIS) {
					switch(kw) {
					case PRIVATE:
						if(priv) throw new ProgramParseException("unexpected " + tok, toks);
						priv = true;
						break;
					case FINAL:
						if(final_) throw new ProgramParseException("unexpected " + tok, toks);
						final_ = true;
						break;
					case LOCAL:
						if(local) throw new ProgramParseException("unexpected " + tok, toks);
						local = true;
						break;
					case BREAK:
					// Falls through on purpose: break and exit are first refused in object
					// initialisation, then share VOID's check for an earlier name or target.
					case EXIT:
						if(objectInit) throw new ProgramParseException("unexpected " + tok, toks);
					case VOID:
						if(target != null || name != null) throw new ProgramParseException("unexpected " + tok, toks);
						target = kw;
						break;
					case ISINT:
						if(type != DCELType.ANY) throw new ProgramParseException("unexpected " + tok, toks);
						type = DCELType.INTEGER;
						break;
					case ISVECT:
						if(type != DCELType.ANY) throw new ProgramParseException("unexpected " + tok, toks);
						type = DCELType.ARRAY;
						break;
					case ISBOOL:
						if(type != DCELType.ANY) throw new ProgramParseException("unexpected " + tok, toks);
						type = DCELType.BOOLEAN;
						break;
					case ISOBJ:
						if(type != DCELType.ANY) throw new ProgramParseException("unexpected " + tok, toks);
						type = DCELType.OBJECT;
						break;
					case ISFUNC:
						if(type != DCELType.ANY) throw new ProgramParseException("unexpected " + tok, toks);
						type = DCELType.FUNCTION;
						break;
					default:
						throw new ProgramParseException("unexpected " + tok, toks);
					}
				} else {
					if(kw == null && !Names.isValidName(tok, false)) throw new ProgramParseException("invalid name", toks, tok);
					if(name != null || target != null) throw new ProgramParseException("unexpected " + tok, toks);
					if(kw == Keyword.RETURN && objectInit) throw new ProgramParseException("unexpected " + tok, toks);
					if(kw != null)
						target = kw;
					else
						name = tok;
					tok = toks.requireToken();
					// Collects the access chain. Several expressions inside one pair of brackets
					// each become a separate step, because a token that is not "]" is pushed back
					// and the loop parses another expression.
					while(".".equals(tok) || "[".equals(tok)) {
						Object invoke;
						for(boolean more = true; more; ) {
							if(".".equals(tok)) {
								tok = toks.requireToken();
								if(!Names.isValidName(tok, true)) throw new ProgramParseException("syntax error", toks, tok);
								invoke = tok;
								more = false;
							} else {
								invoke = new Expression(toks, block, this, "]");
								tok = toks.next();
								if("]".equals(tok)) {
									more = false;
								} else {
									toks.rewind();
								}
								tok = "[";
							}
							// The step array grows by one entry for every step parsed.
							if(nameInvoke == null)
								nameInvoke = new Object[1];
							else
								nameInvoke = Arrays.copyOf(nameInvoke, nameInvoke.length + 1);
							nameInvoke[nameInvoke.length - 1] = invoke;
						}
						tok = toks.requireToken();
					}
					// Pushes back the token that ended the chain, normally ":", so that the outer
					// loop handles it.
					toks.rewind();
					// A bare "this" cannot be assigned, only its members can.
					if(nameInvoke == null && kw == Keyword.THIS) throw new ProgramParseException("this can not be set", toks);
				}
			}
		}
	}
	
	/**
	 * The expression is evaluated fully before the assignment resolves or writes its target.
	 */
	void evaluate(EvalContext ctx) {
		assign.assign(ctx, expr.evaluate(ctx));
	}

	int getLine() {
		return line;
	}

	Statement reparent(ReparentContext rctx) {
		return new Statement(this, rctx);
	}

	int getIndex() {
		return statementIndex;
	}
}
