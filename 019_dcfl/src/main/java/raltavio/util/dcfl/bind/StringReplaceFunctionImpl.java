/*
 * Replaces every literal occurrence of the first argument by the second, with no regex; "5253B"
 * with "5" and "X" gives "X2X3B".
 */
package raltavio.util.dcfl.bind;

@ParameterCount(2)
public class StringReplaceFunctionImpl implements DCFLFunction {
    private final String string;

    public StringReplaceFunctionImpl(String string) {
        this.string = string;
    }

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        if (params.length != 2) throw new InvalidParameterCountException();
        return string.replace((String) params[0], (String) params[1]);
    }
}
