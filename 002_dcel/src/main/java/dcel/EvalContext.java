/*
 * Holds the runtime state for evaluating a block or function call: an operand stack, local
 * variables, the current object and function, and exit, break and return flags. Block contexts
 * share their parent's scopes list, while function contexts start their own. evaluate puts this
 * context's variables on that list for the run, and lookupVariable's scope indexes count against
 * it. enterExpression and exitExpression must be called in pairs.
 */
package dcel;

import java.util.ArrayList;
import java.util.Arrays;

public class EvalContext extends VarLookupContext
{
   /**
    * Operand stack for one expression, chained to the stack that was active when it was created;
    * it starts with room for three values and grows by two.
    */
   final class EvalStack
   {
      final EvalStack previous;
      int useCount;
      private Object[] stack = new Object[3];
      int offs;
      int exprPos;
      
      EvalStack()
      {
         // While the outer field initializer runs, the outer stack is still null, so the first
         // stack links to itself and an unmatched exitExpression leaves it in place.
         if (EvalContext.this.stack == null)
            this.previous = this;
         else
            this.previous = EvalContext.this.stack;
         this.useCount = 0;
      }
      
      Object pop()
      {
         if (this.offs == 0)
            throw new InvalidProgramException("no value", EvalContext.this);
         return this.stack[--this.offs];
      }
      
      void push(Object value)
      {
         if (this.offs == this.stack.length)
            this.stack = Arrays.copyOf(this.stack, this.stack.length + 2);
         this.stack[this.offs++] = value;
      }
   }
   
   Statement curStmt;
   private Expression curExpr;
   EvalStack stack = new EvalStack();
   private final Object currentObject;
   private Object currentReturn;
   private final Function currentFunction;
   private final ArrayList<Variables> scopes;
   private final boolean scopesRoot;
   final Variables variables;
   private boolean exit;
   private boolean breaking;
   private final CodeBlock block;
   final EvalContext parentCtx;
   
   /**
    * Top-level context: it starts its own empty scopes list and has no object or function.
    */
   EvalContext(final CodeBlock block)
   {
      parentCtx = null;
      this.block = block;
      this.scopes = new ArrayList<>();
      this.variables = new Variables(null, block.variables, block.variableNames);
      this.currentObject = null;
      this.currentFunction = null;
      this.scopesRoot = true;
   }
   
   EvalContext(EvalContext parent, CodeBlock block) { this(parent, block, false); }
   
   EvalContext(EvalContext parent, CodeBlock block, boolean createObject)
   {
      this.parentCtx = parent;
      this.block = block;
      this.scopes = parent.scopes;
      this.scopesRoot = false;
      // With createObject, the block's variables become a new object built on the root scope and
      // there is no current function; otherwise both carry over from the parent.
      this.variables = new Variables(createObject ? scopes.get(0) : null, block.variables, block.variableNames);
      if (createObject)
      {
         this.currentObject = variables;
         this.currentFunction = null;
      }
      else
      {
         this.currentObject = parent.currentObject;
         this.currentFunction = parent.currentFunction;
      }
   }
   
   EvalContext(EvalContext parent, Function funct)
   {
      this(parent, parent.scopes.get(0), funct);
   }
   
   EvalContext(Variables rootScope, Function funct)
   {
      this(null, rootScope, funct);
   }
   
   /**
    * Starts a fresh scopes list holding the object's root scope and then the object for an object
    * function, or else the given root scope. Only a DCELFunction brings a block and new locals;
    * other functions get neither.
    */
   EvalContext(EvalContext parent, Variables rootScope, Function funct)
   {
      this.parentCtx = parent;
      this.scopes = new ArrayList<Variables>();
      this.currentObject = funct.getObject();
      if (currentObject instanceof Variables)
      {
         scopes.add(((Variables) currentObject).getRootScope());
         scopes.add((Variables) currentObject);
      }
      else
         scopes.add(rootScope);
      if (funct instanceof DCELFunction)
      {
         DCELFunction df = (DCELFunction) funct;
         this.block = df.getBlock();
         this.variables = new Variables(null, this.block.variables, this.block.variableNames);
      }
      else
      {
         this.block = null;
         this.variables = null;
      }
      this.currentFunction = funct;
      this.scopesRoot = true;
   }
   
   EvalContext(EvalContext parent, CodeBlock block, Variables inObject)
   {
      this.parentCtx = parent;
      this.block = block;
      this.scopes = parent.scopes;
      this.variables = inObject;
      this.currentObject = inObject;
      this.currentFunction = null;
      this.scopesRoot = false;
   }
   
   /**
    * An empty current stack is reused and the reuse is counted; if values are pending, as in a
    * nested expression, a new chained stack keeps them undisturbed. The old expression is returned
    * for exitExpression.
    */
   Expression enterExpression(Expression expr)
   {
      Expression old = curExpr;
      if (stack.offs > 0)
         stack = new EvalStack();
      else
         stack.useCount++;
      curExpr = expr;
      return old;
   }
   
   /**
    * Every pushed value must have been popped. A stack with no counted reuse came from the
    * matching enterExpression, so control goes back to its predecessor.
    */
   void exitExpression(Expression restore)
   {
      if (stack.offs > 0)
         throw new InvalidProgramException("incomplete expression", this);
      if (stack.useCount == 0)
         stack = stack.previous;
      else
         stack.useCount--;
      curExpr = restore;
   }
   
   public Variables getRootScope() { return scopes.get(0); }
   
   public boolean isInObject() { return currentObject != null; }
   
   public Variables getCurrentObjectVariables() { return (Variables) currentObject; }
   
   public Object getCurrentObject() { return currentObject; }
   
   public Object getCurrentFunction() { return currentFunction; }
   
   public Object getCurrentReturn() { return currentReturn; }
   
   public void setCurrentReturn(Object currentReturn) { this.currentReturn = currentReturn; }
   
   final void push(Object value) { stack.push(value); }
   
   final Object pop() { return stack.pop(); }
   
   final Object pop(DCELType requiredType)
   {
      Object o = stack.pop();
      if (!requiredType.isCompatible(o))
         throw new InvalidProgramException("incompatible type, required " + requiredType + ", got " + (o == null
               ? "void" : o.getClass().getName()), this);
      return o;
   }
   
   /**
    * Prefers the position inside the current expression, then the statement's line, and 0 when
    * neither is set.
    */
   int getLine()
   {
      if (curExpr != null)
         return curExpr.getLine(stack.exprPos);
      return curStmt != null ? curStmt.getLine() : 0;
   }
   
   String getSource() { return block != null ? block.getSource() : "?"; }
   
   @Override
   CodeBlock getBlock() { return block; }
   
   /**
    * Counts from the end: 0 is the last scope, so with three scopes -1 gives index 1.
    */
   Variables getScope(int index) { return scopes.get(scopes.size() + index - 1); }
   
   /// Finds a declared variable and its scope location
   @Override
   VariableInfo.ParseLocation lookupVariable(String name, int scopeIndex)
   {
      VariableInfo vi = variables.getVar(name);
      // A local counts only if the block reports it live at the current statement; a non-root
      // context then asks its parent, one scope further out.
      if (vi != null && block.isVariableLive(curStmt, vi))
         return new VariableInfo.ParseLocation(scopeIndex, vi);
      if (!scopesRoot)
         return parentCtx.lookupVariable(name, scopeIndex - 1);
      // Here the list also holds this context's locals, added by evaluate: root, object, locals
      // puts the object at scopeIndex - 1 and the root at - 2, while a plain function finds the
      // root at - 1.
      if (scopes.size() > 2)
      {
         vi = scopes.get(1).getVar(name);
         if (vi != null) return new VariableInfo.ParseLocation(scopeIndex - 1, vi);
         vi = scopes.get(0).getVar(name);
         if (vi != null) return new VariableInfo.ParseLocation(scopeIndex - 2, vi);
         return null;
      }
      else if (scopes.size() > 1)
      {
         vi = scopes.get(0).getVar(name);
         if (vi != null) return new VariableInfo.ParseLocation(scopeIndex - 1, vi);
         return null;
      }
      else
         return null;
   }
   
   @Override
   VariableInfo.ParseLocation lookupVariable(String name) { return lookupVariable(name, 0); }
   
   void setExit(boolean exit) { this.exit = exit; }
   
   /**
    * A break also exits, whereas setExit leaves the break flag alone.
    */
   void setBreak(boolean breaking)
   {
      this.exit = breaking;
      this.breaking = breaking;
   }
   
   boolean getExit() { return exit; }
   
   boolean getBreak() { return breaking; }
   
   void clear()
   {
      currentReturn = null;
      if (variables != null)
         variables.clear();
      exit = false;
      breaking = false;
   }
   
   /**
    * The finally step removes the locals even when the block throws, and fails if the last scope
    * is not them, meaning nesting went out of order.
    */
   void evaluate()
   {
      scopes.add(variables);
      try
      {
         block.evaluate(this);
      }
      finally
      {
         if (scopes.remove(scopes.size() - 1) != variables)
            throw new IllegalStateException();
      }
   }
}
