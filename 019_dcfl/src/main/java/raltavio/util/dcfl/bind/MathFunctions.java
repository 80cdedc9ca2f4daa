/*
 * Groups the math built-ins, each a DCFLFunction held in a public field of one shared instance.
 * Min and max gather their inputs into a new list, sort it with NUMERIC_ORDER and take one end.
 * Sum folds the inputs into a running total. Both paths first pass each pair of numbers to
 * Interpreter.promote, and the code after that call handles both members of the pair with the same
 * casts.
 */
package raltavio.util.dcfl.bind;

import raltavio.util.dcfl.core.Interpreter;
import raltavio.util.dcfl.core.ListUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * A class containing the DCFL Math functions.
 */
public class MathFunctions implements DCFLObject {
    public static final MathFunctions INSTANCE = new MathFunctions();

    public final DCFLFunction floor = new FloorFunc(), ceil = new CeilFunc(), min = new MinFunctionImpl(),
            max = new MaxFunctionImpl(), sum = new SumFunc();

    /**
     * Promotes a fresh pair before comparing, so that numbers of different classes are not
     * compared through their own compareTo, which would throw for a Long against a Double.
     * Non-numbers fall back to their own compareTo and throw ClassCastException when they are not
     * mutually comparable.
     */
    static final Comparator<Object> NUMERIC_ORDER = new Comparator<Object>() {
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public int compare(Object a, Object b) {
            if (a instanceof Number && b instanceof Number) {
                Number[] n = {(Number) a, (Number) b};
                Interpreter.promote(n);
                return ((Comparable) n[0]).compareTo(n[1]);
            }
            return ((Comparable) a).compareTo(b);
        }
    };

    @ParameterCount(1)
    public static class CeilFunc implements DCFLFunction {

        @Override
        public Object invoke(DCFLContext context, Object[] params) {
            if (params.length != 1) throw new InvalidParameterCountException();
            // The result is a Double even for whole inputs, so a Long 3 gives 3.0; a non-number
            // throws ClassCastException.
            return Math.ceil(((Number) params[0]).doubleValue());
        }
    }

    @ParameterCount(1)
    public static class FloorFunc implements DCFLFunction {

        @Override
        public Object invoke(DCFLContext context, Object[] params) {
            if (params.length != 1) throw new InvalidParameterCountException();
            return Math.floor(((Number) params[0]).doubleValue());
        }
    }

    public static class MinFunctionImpl implements DCFLFunction {

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public Object invoke(DCFLContext context, Object[] params) {
            ArrayList list;
            // A single list-like parameter is expanded into its elements. Otherwise the parameters
            // themselves are the candidates, so min of one number returns that number.
            if (params.length == 1 && ListUtils.isList(params[0]))
                list = ListUtils.append(new ArrayList<>(), params[0]);
            else list = new ArrayList<>(Arrays.asList(params));
            Collections.sort(list, NUMERIC_ORDER);
            // Sorting puts the smallest value first. With no parameters or an empty list, get(0)
            // throws IndexOutOfBoundsException.
            return list.get(0);
        }
    }

    public static class MaxFunctionImpl implements DCFLFunction {

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public Object invoke(DCFLContext context, Object[] params) {
            ArrayList list;
            if (params.length == 1 && ListUtils.isList(params[0]))
                list = ListUtils.append(new ArrayList<>(), params[0]);
            else list = new ArrayList<>(Arrays.asList(params));
            Collections.sort(list, NUMERIC_ORDER);
            // The largest value is last after the ascending sort. Collections.sort is stable, so
            // among equal values the one given last is returned.
            return list.get(list.size() - 1);
        }
    }

    public static class SumFunc implements DCFLFunction {

        @Override
        public Object invoke(DCFLContext context, Object[] params) {
            Object elements;
            // As in min and max, one list-like parameter is summed element by element; otherwise
            // the parameters themselves are summed.
            if (params.length == 1 && ListUtils.isList(params[0])) elements = params[0];
            else elements = params;
            Number[] n = new Number[2];
            // The total starts as a Long zero, so a call with no inputs returns 0L.
            n[0] = (long) 0;
            for (Object o : ListUtils.toIterable(elements)) {
                n[1] = (Number) o;
                // Promotion can change the class of the running total, so the branch below is
                // chosen anew for each element.
                Interpreter.promote(n);
                // BigDecimal and BigInteger are checked before the primitive wrappers, and any
                // other class ends in ClassCastException. Long addition wraps on overflow, so
                // Long.MAX_VALUE plus 1 yields Long.MIN_VALUE.
                if (n[0] instanceof BigDecimal) n[0] = ((BigDecimal) n[0]).add((BigDecimal) n[1]);
                else if (n[0] instanceof BigInteger) n[0] = ((BigInteger) n[0]).add((BigInteger) n[1]);
                else if (n[0] instanceof Double) n[0] = (Double) n[0] + (Double) n[1];
                else if (n[0] instanceof Long) n[0] = (Long) n[0] + (Long) n[1];
                else if (n[0] instanceof Integer) n[0] = (Integer) n[0] + (Integer) n[1];
                else throw new ClassCastException();
            }
            return n[0];
        }
    }
}
