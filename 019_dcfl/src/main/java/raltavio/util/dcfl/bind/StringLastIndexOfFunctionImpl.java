/*
 * Returns the zero-based position of the argument's last occurrence as a long, or -1 when it is
 * absent; "5253B" with "5" gives 2.
 */
package raltavio.util.dcfl.bind;

@ParameterCount(1)
public class StringLastIndexOfFunctionImpl implements DCFLFunction {
    private final String string;

    public StringLastIndexOfFunctionImpl(String string) {
        this.string = string;
    }

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        if (params.length != 1) throw new InvalidParameterCountException();
        return (long) string.lastIndexOf((String) params[0]);
    }
}
