package raltavio.raltavio.dcel;

import dcel.DCELType;
import dcel.EvalContext;
import dcel.Function;
import dcel.Variables;

import java.util.Collection;
import java.util.Iterator;

/**
 * A generator function over a collection, for <code>foreach</code> in
 * scripts: each call returns the next item converted for the script, and
 * void at the end.
 */
public class DCELIterator<T> extends Function
{
    public interface Converter<T> {
        Object convert(T item);
    }

    private final Iterator<T> items;
    private final Converter<T> conv;

    public DCELIterator(Collection<T> items, Converter<T> conv) {
        // The iterator is taken once, so an instance gives a single pass.
        this.items = items.iterator();
        this.conv = conv;
    }

    @Override
    protected DCELType getReturnType() {
        return DCELType.ANY;
    }

    @Override
    protected Object evaluate(EvalContext ctx, Object... params) {
        // Null once exhausted, which ends the script's foreach.
        return items.hasNext() ? conv.convert(items.next()) : null;
    }

    @Override
    protected Object getObject() {
        return this;
    }

    @Override
    protected Function copy(Variables forObject) {
        // Not copied, so every clone shares the same position.
        return this;
    }
}
