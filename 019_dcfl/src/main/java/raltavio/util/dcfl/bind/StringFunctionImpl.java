/*
 * Converts its one argument to text with String.valueOf, so the number 3 becomes "3" and null
 * becomes "null".
 */
package raltavio.util.dcfl.bind;

@ParameterCount(1)
public class StringFunctionImpl implements DCFLFunction {
    public static final StringFunctionImpl INSTANCE = new StringFunctionImpl();

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        if (params.length != 1) throw new InvalidParameterCountException();
        return String.valueOf(params[0]);
    }
}
