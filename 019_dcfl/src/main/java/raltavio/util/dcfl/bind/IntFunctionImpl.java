/*
 * Converts one parameter to a Long. Numbers are truncated by longValue, so 3.9 gives 3; anything
 * else is parsed from its toString.
 */
package raltavio.util.dcfl.bind;

@ParameterCount(1)
public class IntFunctionImpl implements DCFLFunction {
    public static final IntFunctionImpl INSTANCE = new IntFunctionImpl();

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        if (params.length != 1) throw new InvalidParameterCountException();
        if (params[0] instanceof Number) return Long.valueOf(((Number) params[0]).longValue());
        return Long.valueOf(params[0].toString());
    }
}
