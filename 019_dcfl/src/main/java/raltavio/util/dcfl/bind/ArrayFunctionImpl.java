/*
 * Returns the call's own parameter array as the result, without copying it.
 */
package raltavio.util.dcfl.bind;

public class ArrayFunctionImpl implements DCFLFunction {
    public static final ArrayFunctionImpl INSTANCE = new ArrayFunctionImpl();

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        return params;
    }
}
