/*
 * Adapts one reflected method of a Java object into a script-callable Function. evaluate checks
 * the argument count, turns script strings into Java Strings for String parameters and calls the
 * method on the target. It rethrows reflection failures as InvalidProgramException naming the
 * method.
 */
package dcel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** A public method of a Java object, called from a script. */
class JavaFunction extends Function
{
   private final Object target;
   private final Method method;
   
   JavaFunction(Object target, Method method)
   {
      this.target = target;
      this.method = method;
   }
   
   @Override
   protected DCELType getReturnType() { return DCELType.ANY; }
   
   @Override
   protected Object evaluate(EvalContext ctx, Object... params)
   {
      Class<?>[] types = method.getParameterTypes();
      if (types.length != params.length)
         throw new InvalidProgramException(method.getName() + ": wrong number of parameters", ctx);
      // The parameters are cloned so converting strings does not change the caller's array.
      Object[] args = params.clone();
      for (int i = 0; i < types.length; i++)
         if (types[i] == String.class && args[i] != null)
            args[i] = DCELString.toJavaString(args[i], ctx);
      try
      {
         return method.invoke(target, args);
      }
      catch (IllegalAccessException | IllegalArgumentException ex)
      {
         throw new InvalidProgramException(method.getName() + ": " + ex.getMessage(), ctx);
      }
      catch (InvocationTargetException ex)
      {
         // The cause is what the invoked method threw, and its text goes into the message.
         throw new InvalidProgramException(method.getName() + ": " + ex.getCause(), ctx);
      }
   }
   
   @Override
   protected Object getObject() { return target; }
   
   /**
    * Copies share this instance, since target and method are final.
    */
   @Override
   protected Function copy(Variables forObject) { return this; }
}
