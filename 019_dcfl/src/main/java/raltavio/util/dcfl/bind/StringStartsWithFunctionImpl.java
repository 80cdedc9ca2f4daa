/*
 * Tests whether the bound string starts with the single String argument; "5253B" starts with "52",
 * giving true.
 */
package raltavio.util.dcfl.bind;

@ParameterCount(1)
public class StringStartsWithFunctionImpl implements DCFLFunction {
    private final String string;

    public StringStartsWithFunctionImpl(String string) {
        this.string = string;
    }

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        if (params.length != 1) throw new InvalidParameterCountException();
        return string.startsWith((String) params[0]);
    }
}
