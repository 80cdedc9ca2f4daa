/*
 * Base for callable functions; the public evaluate starts a fresh parentless context on the given
 * root scope.
 */
package dcel;

public abstract class Function
{
   protected abstract DCELType getReturnType();
   
   protected abstract Object evaluate(EvalContext ctx, Object... params);
   
   protected abstract Object getObject();
   
   protected abstract Function copy(Variables forObject);
   
   public Object evaluate(Variables rootScope, Object... params)
   {
      return evaluate(new EvalContext(rootScope, this), params);
   }
}
