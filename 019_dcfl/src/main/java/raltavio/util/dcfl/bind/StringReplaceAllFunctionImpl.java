/*
 * Replaces every regex match in the bound string, with $ and backslash special in the replacement;
 * "5253" with "[2]" and "-" gives "5-53".
 */
package raltavio.util.dcfl.bind;

@ParameterCount(2)
public class StringReplaceAllFunctionImpl implements DCFLFunction {
    private final String string;

    public StringReplaceAllFunctionImpl(String string) {
        this.string = string;
    }

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        if (params.length != 2) throw new InvalidParameterCountException();
        return string.replaceAll((String) params[0], (String) params[1]);
    }
}
