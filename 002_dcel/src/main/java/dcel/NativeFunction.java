/*
 * Wraps NativeCode as a Function bound to an optional object. Calls are checked for argument count
 * and types, and the code then runs in a new function context under the caller's context.
 */
package dcel;

public class NativeFunction extends Function
{
   private final Variables object;
   private final NativeCode code;
   private final int nparams;
   private final DCELType[] paramTypes;
   
   public NativeFunction(Variables object, NativeCode code)
   {
      this.object = object;
      this.code = code;
      this.nparams = -1;
      this.paramTypes = null;
   }
   
   public NativeFunction(Variables object, NativeCode code, int nparams, DCELType... paramTypes)
   {
      this.object = object;
      this.code = code;
      this.nparams = nparams;
      // An nparams of -1 allows any count; no types means no type checks.
      if (paramTypes.length == 0)
         this.paramTypes = null;
      else
      {
         if (nparams != -1 && paramTypes.length != nparams)
            throw new IllegalArgumentException("wrong number of types");
         this.paramTypes = paramTypes;
      }
   }
   
   @Override
   protected DCELType getReturnType() { return DCELType.ANY; }
   
   @Override
   protected Object evaluate(EvalContext ctx, Object... params)
   {
      if (nparams > -1 && nparams != params.length)
         throw new InvalidProgramException("wrong number of parameters", ctx);
      // Only positions that have both a type and an argument are checked: with three arguments and
      // two types, the third is unchecked.
      if (paramTypes != null)
         for (int i = 0; i < paramTypes.length && i < params.length; i++)
            if (!paramTypes[i].isCompatible(params[i]))
               throw new InvalidProgramException("unexpected type for parameter " + (i + 1), ctx);
      return code.run(new EvalContext(ctx, this), params);
   }
   
   @Override
   protected Variables getObject() { return object; }
   
   /**
    * An absent type list is passed as an empty array, so the copy also skips type checks.
    */
   @Override
   protected NativeFunction copy(Variables forObject) { return new NativeFunction(forObject, code, nparams, paramTypes == null ? new DCELType[0] : paramTypes); }
}
