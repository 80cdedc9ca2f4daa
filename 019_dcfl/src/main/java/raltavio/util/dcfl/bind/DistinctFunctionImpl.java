/*
 * Wraps the bound list, string or array in an Iterable. Its iterators pass each raw element
 * through a check that rejects repeated keys. A key is the element itself, or the value of an
 * optional expression evaluated with that element as its "this" object. The three subclasses
 * differ only in how loadNext fetches the next raw element. The shared checkNext in
 * DistinctIteratorImpl decides whether that element is new.
 */
package raltavio.util.dcfl.bind;

import raltavio.util.dcfl.core.Expression;
import raltavio.util.dcfl.core.ListUtils;
import raltavio.util.dcfl.core.ProgramException;

import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@ParameterCount({0, 1})
public class DistinctFunctionImpl implements DCFLFunction {
    private final Object list;

    public DistinctFunctionImpl(Object list) {
        this.list = list;
    }

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        // Zero or one parameter is accepted; the optional one must be an Expression, or the cast
        // throws ClassCastException.
        if (params.length > 1) throw new InvalidParameterCountException();
        Expression distinctExpr;
        if (params.length == 0) distinctExpr = null;
        else {
            distinctExpr = (Expression) params[0];
        }
        // Iterable is tested before String and arrays. Any other type throws ClassCastException,
        // and a null list throws NullPointerException at getClass. Nothing is iterated here, so
        // expression errors show up only later, during iteration.
        if (list instanceof Iterable<?>) {
            return new IterableIterable(context, (Iterable<?>) list, distinctExpr);
        } else if (list instanceof String) {
            return new StringIterable(context, (String) list, distinctExpr);
        } else if (list.getClass().isArray()) {
            return new ArrayIterable(context, list, distinctExpr);
        }
        throw new ClassCastException();
    }

    abstract static class DistinctIterable implements Iterable<Object> {
        private final DCFLContext context;
        private final Expression distinctExpr;

        DistinctIterable(DCFLContext context, Expression distinctExpr) {
            this.context = context;
            this.distinctExpr = distinctExpr;
        }

        /**
         * Each iterator owns its own seen set, so two passes over the same Iterable start from an
         * empty set and do not affect each other.
         */
        abstract class DistinctIteratorImpl extends ListUtils.BaseIteratorImpl {
            private final Set<Object> seenObjects = new HashSet<>();

            @Override
            protected boolean checkNext() {
                Object test;
                if (distinctExpr != null) try {
                    test = context.evaluate(distinctExpr, next);
                    // List-like keys, as judged by ListUtils.isList, are replaced by
                    // ListUtils.toCollection's result before being stored, since a raw Java array
                    // key would only ever match itself in a HashSet.
                    if (ListUtils.isList(test)) test = ListUtils.toCollection(test);
                } catch (ProgramException ex) {
                    // This override declares no checked exceptions, so the checked
                    // ProgramException is rethrown wrapped in the unchecked
                    // NestedProgramException.
                    throw new NestedProgramException(ex);
                }
                else test = next;
                // Set.add returns false for a key already present. For "abca" with no expression,
                // a, b and c are new and the second a is rejected.
                return seenObjects.add(test);
            }
        }
    }

    // Reads arrays of any component type through java.lang.reflect.Array, so elements of an int[]
    // come out boxed as Integer.
    public static final class ArrayIterable extends DistinctIterable {
        private final Object array;

        ArrayIterable(DCFLContext context, Object array, Expression distinctExpr) {
            super(context, distinctExpr);
            this.array = array;
        }

        @Override
        public Iterator<Object> iterator() {
            return new IteratorImpl();
        }

        final class IteratorImpl extends DistinctIterable.DistinctIteratorImpl {
            private int index;

            @Override
            protected boolean loadNext() {
                if (index < Array.getLength(array)) {
                    next = Array.get(array, index++);
                    return true;
                }
                return false;
            }
        }
    }

    public static final class IterableIterable extends DistinctIterable {
        private final Iterable<?> iterable;

        IterableIterable(DCFLContext context, Iterable<?> iterable, Expression distinctExpr) {
            super(context, distinctExpr);
            this.iterable = iterable;
        }

        @Override
        public Iterator<Object> iterator() {
            return new IteratorImpl();
        }

        final class IteratorImpl extends DistinctIterable.DistinctIteratorImpl {
            /**
             * The source iterator is obtained when this iterator is built, so each pass asks the
             * Iterable for a fresh one.
             */
            private final Iterator<?> iterator = iterable.iterator();

            @Override
            protected boolean loadNext() {
                if (iterator.hasNext()) {
                    next = iterator.next();
                    return true;
                }
                return false;
            }
        }
    }

    public static final class StringIterable extends DistinctIterable {
        private final String string;

        StringIterable(DCFLContext context, String string, Expression distinctExpr) {
            super(context, distinctExpr);
            this.string = string;
        }

        @Override
        public Iterator<Object> iterator() {
            return new IteratorImpl();
        }

        final class IteratorImpl extends DistinctIterable.DistinctIteratorImpl {
            private int index;

            @Override
            protected boolean loadNext() {
                if (index < string.length()) {
                    // Each UTF-16 unit becomes a one-character String. A character outside the
                    // Basic Multilingual Plane therefore yields two separate halves, each with its
                    // own key.
                    next = string.substring(index, index + 1);
                    index++;
                    return true;
                }
                return false;
            }
        }
    }
}
