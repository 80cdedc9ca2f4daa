package dcel;

public interface NativeCode
{
   /**
    * NativeFunction checks the parameter count and types before this runs. ctx is a new context
    * for this call.
    */
   Object run(EvalContext ctx, Object... params);
}
