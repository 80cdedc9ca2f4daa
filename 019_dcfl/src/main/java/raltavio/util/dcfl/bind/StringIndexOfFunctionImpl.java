/*
 * Returns the zero-based position of the argument's first occurrence as a long, or -1 when it is
 * absent; "5253B" with "2" gives 1.
 */
package raltavio.util.dcfl.bind;

@ParameterCount(1)
public class StringIndexOfFunctionImpl implements DCFLFunction {
    private final String string;

    public StringIndexOfFunctionImpl(String string) {
        this.string = string;
    }

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        if (params.length != 1) throw new InvalidParameterCountException();
        return (long) string.indexOf((String) params[0]);
    }
}
