/*
 * Tests whether the bound string ends with the single String argument; "5253B" ends with "B",
 * giving true.
 */
package raltavio.util.dcfl.bind;

@ParameterCount(1)
public class StringEndsWithFunctionImpl implements DCFLFunction {
    private final String string;

    public StringEndsWithFunctionImpl(String string) {
        this.string = string;
    }

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        if (params.length != 1) throw new InvalidParameterCountException();
        return string.endsWith((String) params[0]);
    }
}
