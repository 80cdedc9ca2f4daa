/*
 * Looks up one parameter in the bound array through ListUtils.toList and List.indexOf. The first
 * position comes back as a long, or -1 when the parameter is absent.
 */
package raltavio.util.dcfl.bind;

import raltavio.util.dcfl.core.ListUtils;

@ParameterCount(1)
public class ArrayIndexOfFunctionImpl implements DCFLFunction {
    private final Object array;

    public ArrayIndexOfFunctionImpl(Object array) {
        this.array = array;
    }

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        if (params.length != 1) throw new InvalidParameterCountException();
        return (long) ListUtils.toList(array).indexOf(params[0]);
    }
}
