/*
 * Maps each element of the bound list, string or array through an expression evaluated with that
 * element as "this", and returns a lazy Iterable of the results. invoke only picks a wrapper by
 * the source's type. Evaluation happens while the result is iterated, and each new iterator
 * evaluates the expression again from the start. Each wrapper passes its source to the matching
 * ListUtils iterator base and overrides checkNext. checkNext swaps the loaded element for the
 * mapped value and returns true.
 */
package raltavio.util.dcfl.bind;

import raltavio.util.dcfl.core.Expression;
import raltavio.util.dcfl.core.ListUtils;
import raltavio.util.dcfl.core.ProgramException;

import java.util.Iterator;

public class SelectFunctionImpl implements DCFLFunction {
    private final Object list;

    public SelectFunctionImpl(Object list) {
        this.list = list;
    }

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        // Exactly one parameter is required, and it must be an Expression, or the cast throws
        // ClassCastException.
        if (params.length != 1) throw new InvalidParameterCountException();
        Expression selectExpr = (Expression) params[0];
        // Iterable is tested first, then String, then arrays. A null list throws
        // NullPointerException at getClass, and any other type throws ClassCastException.
        if (list instanceof Iterable<?>) {
            return new IterableIterable(context, (Iterable<?>) list, selectExpr);
        } else if (list instanceof String) {
            return new StringIterable(context, (String) list, selectExpr);
        } else if (list.getClass().isArray()) {
            return new ArrayIterable(context, list, selectExpr);
        }
        throw new ClassCastException();
    }

    /**
     * Keeps the context, source array and expression. Results are not cached, so iterating twice
     * evaluates the expression twice per element.
     */
    public static final class ArrayIterable implements Iterable<Object> {
        private final DCFLContext context;
        private final Object array;
        private final Expression selectExpr;

        ArrayIterable(DCFLContext context, Object array, Expression selectExpr) {
            this.context = context;
            this.array = array;
            this.selectExpr = selectExpr;
        }

        @Override
        public Iterator<Object> iterator() {
            return new IteratorImpl();
        }

        final class IteratorImpl extends ListUtils.ArrayIteratorImpl {
            IteratorImpl() {
                super(array);
            }

            @Override
            protected boolean checkNext() {
                try {
                    // Overwriting next replaces the loaded element with the expression's value.
                    // For a doubling expression, source values 1, 2 and 3 become 2, 4 and 6.
                    next = context.evaluate(selectExpr, next);
                    return true;
                } catch (ProgramException ex) {
                    // The override declares no checked exceptions, so ProgramException is wrapped
                    // in the unchecked NestedProgramException and surfaces during iteration.
                    throw new DCFLFunction.NestedProgramException(ex);
                }
            }
        }
    }

    /**
     * Same as the array wrapper, but each pass takes a new iterator from the wrapped Iterable
     * through ListUtils.IterableIteratorImpl.
     */
    public static final class IterableIterable implements Iterable<Object> {
        private final DCFLContext context;
        private final Iterable<?> iterable;
        private final Expression selectExpr;

        IterableIterable(DCFLContext context, Iterable<?> iterable, Expression selectExpr) {
            this.context = context;
            this.iterable = iterable;
            this.selectExpr = selectExpr;
        }

        @Override
        public Iterator<Object> iterator() {
            return new IteratorImpl();
        }

        final class IteratorImpl extends ListUtils.IterableIteratorImpl {
            IteratorImpl() {
                super(iterable);
            }

            @Override
            protected boolean checkNext() {
                try {
                    // The mapped value replaces next, and returning true accepts every element
                    // from the Iterable.
                    next = context.evaluate(selectExpr, next);
                    return true;
                } catch (ProgramException ex) {
                    throw new DCFLFunction.NestedProgramException(ex);
                }
            }
        }
    }

    /**
     * Same as the array wrapper, but the source is a String walked by
     * ListUtils.StringIteratorImpl.
     */
    public static final class StringIterable implements Iterable<Object> {
        private final DCFLContext context;
        private final String string;
        private final Expression selectExpr;

        StringIterable(DCFLContext context, String string, Expression selectExpr) {
            this.context = context;
            this.string = string;
            this.selectExpr = selectExpr;
        }

        @Override
        public Iterator<Object> iterator() {
            return new IteratorImpl();
        }

        final class IteratorImpl extends ListUtils.StringIteratorImpl {
            IteratorImpl() {
                super(string);
            }

            @Override
            protected boolean checkNext() {
                try {
                    // Each element loaded from the string is replaced by the expression's value,
                    // and returning true accepts it.
                    next = context.evaluate(selectExpr, next);
                    return true;
                } catch (ProgramException ex) {
                    throw new DCFLFunction.NestedProgramException(ex);
                }
            }
        }
    }
}
