/*
 * Wraps the bound list, string or array in a lazy Iterable whose iterators test elements with a
 * predicate expression. The predicate is evaluated with each element as its "this" object. invoke
 * only picks a wrapper by the source's type, so the predicate runs while the result is iterated,
 * not when invoke is called. Each wrapper passes its source to the matching ListUtils iterator
 * base and overrides only checkNext. A new iterator re-evaluates the predicate from the start.
 */
package raltavio.util.dcfl.bind;

import raltavio.util.dcfl.core.Expression;
import raltavio.util.dcfl.core.ListUtils;
import raltavio.util.dcfl.core.ProgramException;

import java.util.Iterator;

@ParameterCount(1)
public class FilterFunctionImpl implements DCFLFunction {
    private final Object list;

    public FilterFunctionImpl(Object list) {
        this.list = list;
    }

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        // Exactly one parameter is required, and it must be an Expression, or the cast throws
        // ClassCastException.
        if (params.length != 1) throw new InvalidParameterCountException();
        Expression filterExpr = (Expression) params[0];
        // Iterable is tested first, then String, then arrays. A null list throws
        // NullPointerException at getClass, and any other type throws ClassCastException.
        if (list instanceof Iterable<?>) {
            return new IterableIterable(context, (Iterable<?>) list, filterExpr);
        } else if (list instanceof String) {
            return new StringIterable(context, (String) list, filterExpr);
        } else if (list.getClass().isArray()) {
            return new ArrayIterable(context, list, filterExpr);
        }
        throw new ClassCastException();
    }

    /**
     * Keeps the context, source array and predicate so that every iterator call can start a new
     * filtered pass over the array.
     */
    public static final class ArrayIterable implements Iterable<Object> {
        private final DCFLContext context;
        private final Object array;
        private final Expression filterExpr;

        ArrayIterable(DCFLContext context, Object array, Expression filterExpr) {
            this.context = context;
            this.array = array;
            this.filterExpr = filterExpr;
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
                    // The predicate must yield a Boolean. Any other type throws ClassCastException
                    // and null throws NullPointerException on unboxing, both during iteration.
                    return (Boolean) context.evaluate(filterExpr, next);
                } catch (ProgramException ex) {
                    // The override declares no checked exceptions, so ProgramException is wrapped
                    // in the unchecked NestedProgramException and reaches whoever is iterating.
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
        private final Expression filterExpr;

        IterableIterable(DCFLContext context, Iterable<?> iterable, Expression filterExpr) {
            this.context = context;
            this.iterable = iterable;
            this.filterExpr = filterExpr;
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
                    // Same Boolean rule as the array case: a non-Boolean result throws
                    // ClassCastException and null throws NullPointerException.
                    return (Boolean) context.evaluate(filterExpr, next);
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
        private final Expression filterExpr;

        StringIterable(DCFLContext context, String string, Expression filterExpr) {
            this.context = context;
            this.string = string;
            this.filterExpr = filterExpr;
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
                    // Same Boolean rule as the array case, applied to each element loaded from the
                    // string.
                    return (Boolean) context.evaluate(filterExpr, next);
                } catch (ProgramException ex) {
                    throw new DCFLFunction.NestedProgramException(ex);
                }
            }
        }
    }
}
