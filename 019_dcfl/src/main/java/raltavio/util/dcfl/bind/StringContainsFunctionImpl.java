/*
 * Tests whether the bound string contains the single argument, which must be a String; "5253B"
 * contains "25", giving true.
 */
package raltavio.util.dcfl.bind;

@ParameterCount(1)
public class StringContainsFunctionImpl implements DCFLFunction {
    private final String string;

    public StringContainsFunctionImpl(String string) {
        this.string = string;
    }

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        if (params.length != 1) throw new InvalidParameterCountException();
        return string.contains((String) params[0]);
    }
}
