/*
 * Tests the bound string against a regular expression that must match the whole string, so
 * "[0-9]+" fails on "5253B".
 */
package raltavio.util.dcfl.bind;

@ParameterCount(1)
public class StringMatchesFunctionImpl implements DCFLFunction {
    private final String string;

    public StringMatchesFunctionImpl(String string) {
        this.string = string;
    }

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        if (params.length != 1) throw new InvalidParameterCountException();
        return string.matches((String) params[0]);
    }
}
