/*
 * Builds a new ArrayList that holds the bound array first and then the call parameters, and
 * returns that list.
 */
package raltavio.util.dcfl.bind;

import raltavio.util.dcfl.core.ListUtils;

import java.util.ArrayList;

public class ArrayAppendFunctionImpl implements DCFLFunction {
    private final Object array;

    public ArrayAppendFunctionImpl(Object array) {
        this.array = array;
    }

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        ArrayList<Object> list = new ArrayList<>();
        ListUtils.append(list, array);
        // A lone parameter goes through ListUtils.append just like the bound array; zero or
        // several parameters are each added as they are.
        if (params.length == 1) {
            ListUtils.append(list, params[0]);
        } else {
            for (Object a : params) list.add(a);
        }
        return list;
    }
}
