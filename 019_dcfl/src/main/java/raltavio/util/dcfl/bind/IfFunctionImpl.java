/*
 * Chooses between two unevaluated expressions by a Boolean first parameter, then evaluates only
 * the chosen one, outside any method call.
 */
package raltavio.util.dcfl.bind;

import raltavio.util.dcfl.core.Expression;
import raltavio.util.dcfl.core.ProgramException;

@ParameterCount(3)
public class IfFunctionImpl implements DCFLFunction {
    public static final IfFunctionImpl INSTANCE = new IfFunctionImpl();

    @Override
    public Object invoke(DCFLContext context, Object[] params) throws ProgramException {
        if (params.length != 3) throw new InvalidParameterCountException();
        // A non-Boolean condition throws ClassCastException, and a null condition throws
        // NullPointerException on unboxing.
        if ((Boolean) params[0])
            return context.evaluate((Expression) params[1]);
        else return context.evaluate((Expression) params[2]);
    }
}
