/*
 * Folds a list with an expression: the second parameter seeds the accumulator, and each element
 * replaces it with the expression's value.
 */
package raltavio.util.dcfl.bind;

import raltavio.util.dcfl.core.Expression;
import raltavio.util.dcfl.core.ListUtils;
import raltavio.util.dcfl.core.ProgramException;

@ParameterCount(3)
public class ForFunctionImpl implements DCFLFunction {
    public static final ForFunctionImpl INSTANCE = new ForFunctionImpl();

    @Override
    public Object invoke(DCFLContext context, Object[] params) throws ProgramException {
        if (params.length != 3) throw new InvalidParameterCountException();
        //The expression's "this" object is [accumulator, element].
        Object array = params[0];
        // One two-slot array is reused as "this" for every evaluation. With seed 0, elements 1 and
        // 2 and a summing expression, the accumulator goes 0, 1, 3. An empty list returns the
        // seed.
        Object[] exprThis = new Object[2];
        exprThis[0] = params[1];
        Expression expr = (Expression) params[2];
        for (Object elem : ListUtils.toIterable(array)) {
            exprThis[1] = elem;
            exprThis[0] = context.evaluate(expr, exprThis);
        }
        return exprThis[0];
    }
}
