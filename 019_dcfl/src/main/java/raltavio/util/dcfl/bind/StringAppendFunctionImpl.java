/*
 * Joins the bound string with each argument's text in order; "5253B" with "!" and 7 gives
 * "5253B!7", and no arguments return it unchanged.
 */
package raltavio.util.dcfl.bind;

public class StringAppendFunctionImpl implements DCFLFunction {
    private final String string;

    public StringAppendFunctionImpl(String string) {
        this.string = string;
    }

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        StringBuilder sb = new StringBuilder(string);
        for (Object p : params) sb.append(p);
        return sb.toString();
    }
}
