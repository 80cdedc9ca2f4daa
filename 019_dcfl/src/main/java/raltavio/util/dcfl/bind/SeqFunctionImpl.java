/*
 * Builds an inclusive list of Long values from a start to the last argument; the start is 1 when
 * only one argument is given.
 */
package raltavio.util.dcfl.bind;

import java.util.ArrayList;
import java.util.List;

/**
 * seq(n) is the list 1..n, seq(a, b) the list a..b.
 */
@ParameterCount({1, 2})
public class SeqFunctionImpl implements DCFLFunction {
    public static final SeqFunctionImpl INSTANCE = new SeqFunctionImpl();

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        if (params.length < 1 || params.length > 2) throw new InvalidParameterCountException();
        long first = params.length == 1 ? 1 : ((Number) params[0]).longValue();
        long last = ((Number) params[params.length - 1]).longValue();
        List<Object> list = new ArrayList<>();
        // The list is empty when first exceeds last: seq(3, 2) gives nothing, while seq(2, 3)
        // gives 2, 3.
        for (long i = first; i <= last; i++) list.add(i);
        return list;
    }
}
