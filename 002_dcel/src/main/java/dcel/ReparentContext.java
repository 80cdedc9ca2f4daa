/*
 * Gives the parser a ParseLocation whose scope index counts scopes outward from the block where
 * the lookup began. Nested blocks chain through parent, and the outermost context holds the object
 * and the root scope taken from an EvalContext. setStmt must follow the current statement, because
 * a block variable matches only once it is live there.
 */
package dcel;

// Resolves variable names for a code block, falling back to the parent context,
// or to the object and root scopes
class ReparentContext extends VarLookupContext {
   private final Variables root;
   private final Variables object;
   private final VarLookupContext parent;
   private final CodeBlock block;
   private Statement curStmt;

   ReparentContext(EvalContext ctx, Variables object, CodeBlock block) {
      this.root = ctx.getRootScope();
      this.object = object;
      this.parent = null;
      this.block = block;
   }

   ReparentContext(VarLookupContext parent, CodeBlock block) {
      this.root = null;
      this.object = null;
      this.parent = parent;
      this.block = block;
   }

   @Override
   VariableInfo.ParseLocation lookupVariable(String name, int scopeIndex) {
      VariableInfo vi = block.variableNames.get(name);
      if (vi != null
          && block.isVariableLive(curStmt, vi)) {
         return new VariableInfo.ParseLocation(scopeIndex, vi);
      }
      if (parent != null) {
         return parent.lookupVariable(name, scopeIndex -1);
      }
      if (object != null) {
         vi = object.getVar(name);
         if (vi != null) {
            return new VariableInfo.ParseLocation(scopeIndex -1, vi);
         } else {
            vi = root.getVar(name);
            if (vi != null) {
               return new VariableInfo.ParseLocation(scopeIndex -2, vi);
            }
            return null;
         }
      }
      if (root != null) {
         vi = root.getVar(name);
         if (vi != null) {
            return new VariableInfo.ParseLocation(scopeIndex -2, vi);
         }
         return null;
      }
      return null;
   }

   @Override
   VariableInfo.ParseLocation lookupVariable(String name) {
      return lookupVariable(name, 0);
   }

   @Override
   CodeBlock getBlock() {
      return block;
   }

   void setStmt(Statement stmt) {
      this.curStmt = stmt;
   }
}
