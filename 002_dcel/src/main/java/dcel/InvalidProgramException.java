/*
 * Program error that keeps its evaluation context, so messages carry the source and line, read
 * from the context when they are asked for.
 */
package dcel;

/**
 * Thrown when a program tries to do something invalid during evaluation.
 */
@SuppressWarnings("serial")
public class InvalidProgramException extends DCELException
{
   private final EvalContext ctx;
   
   public InvalidProgramException(String msg, EvalContext ctx)
   {
      super(msg);
      this.ctx = ctx;
   }
   
   public EvalContext getEvalContext() { return ctx; }
   
   public int getLineNumber() { return ctx.getLine(); }
   
   @Override
   public String getMessage() { return ctx.getSource() + ":" + ctx.getLine() + ": " + super.getMessage(); }
   
   /**
    * Walks the parentCtx chain from the failing context outward and writes one source:line entry
    * per context.
    */
   public String getDCELStackTrace()
   {
      StringBuilder buf = new StringBuilder();
      EvalContext c = ctx;
      while (c != null)
      {
         buf.append(c.getSource());
         buf.append(':');
         buf.append(c.getLine());
         buf.append('\n');
         c = c.parentCtx;
      }
      return buf.toString();
   }
}
