/*
 * Returns a sorted copy of the bound list and leaves the original untouched. With a key block,
 * each element's key is evaluated once and the elements are ordered by key.
 */
package raltavio.util.dcfl.bind;

import raltavio.util.dcfl.core.Expression;
import raltavio.util.dcfl.core.ListUtils;
import raltavio.util.dcfl.core.ProgramException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * sort() sorts a list in natural order, sort({key}) by the key evaluated with each element as "this".
 */
@ParameterCount({0, 1})
public class SortFunctionImpl implements DCFLFunction {
    private final Object list;

    public SortFunctionImpl(Object list) {
        this.list = list;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Object invoke(DCFLContext context, Object[] params) throws ProgramException {
        if (params.length > 1) throw new InvalidParameterCountException();
        // A value that is not a list becomes a one-element list here.
        List sorted = ListUtils.append(new ArrayList<>(), list);
        if (params.length == 0) {
            // Values compare by number even when types are mixed: 24, 30, 28, 30 and a Long 25
            // sort to 24, 25, 28, 30, 30.
            Collections.sort(sorted, MathFunctions.NUMERIC_ORDER);
            return sorted;
        }
        Expression keyExpr = (Expression) params[0];
        List<Object[]> keyed = new ArrayList<>(sorted.size());
        for (Object o : sorted) keyed.add(new Object[] {context.evaluate(keyExpr, o), o});
        // List.sort is stable, so elements with equal keys keep their input order.
        keyed.sort((a, b) -> MathFunctions.NUMERIC_ORDER.compare(a[0], b[0]));
        sorted.clear();
        for (Object[] k : keyed) sorted.add(k[1]);
        return sorted;
    }
}
