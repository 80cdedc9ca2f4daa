/*
 * Hands out increasing long values from an atomic counter: the first call returns 1, and after
 * setValue(v) the next call returns v + 1.
 */
package dcdb.core.mem;

import dcdb.core.Storage;

import java.util.concurrent.atomic.AtomicLong;

public class MemSequence implements Storage.Sequence {
    private final AtomicLong s = new AtomicLong(0);

    @Override
    public long nextValue() {
        return s.incrementAndGet();
    }

    @Override
    public void setValue(long value) {
        s.set(value);
    }
}
