/*
 * Converts one parameter to a Double by parsing its toString, so the Long 3 becomes 3.0.
 */
package raltavio.util.dcfl.bind;

@ParameterCount(1)
public class FloatFunctionImpl implements DCFLFunction {
    public static final FloatFunctionImpl INSTANCE = new FloatFunctionImpl();

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        if (params.length != 1) throw new InvalidParameterCountException();
        return Double.valueOf(params[0].toString());
    }
}
