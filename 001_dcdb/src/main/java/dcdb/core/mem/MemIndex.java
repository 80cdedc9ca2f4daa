package dcdb.core.mem;

import dcdb.core.Storage;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Ordered in-memory index. With several comparators it nests one map level per comparator, and
 * only the last level maps key values to IndexKey slots in the shared ObjectTrie.
 */
public class MemIndex implements Storage.Index, ObjectTrie.ReaderFactory<MemIndex.IndexKey> {
    private static final class FreeEntry {
        final long id;

        FreeEntry(long id) {
            this.id = id;
        }
    }

    private final ObjectTrie objects;
    /**
     * Head of a free list of released key ids. Each freed slot stores the FreeEntry for the next
     * free id, and the last one stores null.
     */
    private volatile FreeEntry firstFree;
    private final Comparator[] comparators;

    private final IndexImpl index;

    public MemIndex(ObjectTrie objects, Comparator... comparators) {
        this.objects = objects;
        this.comparators = comparators;
        // At least one comparator is required; with none, ParentIndex(0) reads comparators[0] and
        // throws ArrayIndexOutOfBoundsException.
        if (comparators.length == 1) {
            index = new LeafIndex(comparators[0]);
        } else {
            index = new ParentIndex(0);
        }
    }

    /**
     * The unlocked null check keeps the common path lock-free. It is repeated under the lock
     * because another thread may have taken the last free id in between.
     */
    private IndexKey allocate() {
        if (firstFree != null) {
            synchronized (this) {
                if (firstFree != null) {
                    long id = firstFree.id;
                    IndexKey ik = objects.getReader(this, id);
                    // Clears the reused slot and moves the head to the next free id, or to null
                    // when this was the last one.
                    firstFree = ik.allocate();
                    return ik;
                }
            }
        }
        return objects.allocate(this);
    }

    /**
     * Pushes the key's id onto the free list, overwriting whatever the slot held with the previous
     * head.
     */
    private void free(IndexKey ik) {
        synchronized (this) {
            ik.setNextFree(firstFree);
            firstFree = new FreeEntry(ik.getId());
        }
    }

    @Override
    public IndexKey getKey(Object keyValue) {
        return index.getKey(keyValue);
    }

    @Override
    public IndexKey findKey(Object keyValue) {
        return index.findKey(keyValue);
    }

    @Override
    public IndexKeyIterator findKeysAfter(Object keyValue, boolean inclusive) {
        return index.findKeysAfter(keyValue, inclusive);
    }

    @Override
    public IndexKeyIterator findKeysBefore(Object keyValue, boolean inclusive) {
        return index.findKeysBefore(keyValue, inclusive);
    }

    @Override
    public IndexImpl getIndex(Object keyValue) {
        return index.getIndex(keyValue);
    }

    @Override
    public IndexImpl findIndex(Object keyValue) {
        return index.findIndex(keyValue);
    }

    @Override
    public IndexIterator findIndexesAfter(Object keyValue, boolean inclusive) {
        return index.findIndexesAfter(keyValue, inclusive);
    }

    @Override
    public IndexIterator findIndexesBefore(Object keyValue, boolean inclusive) {
        return index.findIndexesBefore(keyValue, inclusive);
    }

    @Override
    public IndexKeyIterator keys() {
        return index.keys();
    }

    @Override
    public IndexIterator indexes() {
        return index.indexes();
    }

    /**
     * Delegates to the top level, so only the first comparator is applied.
     */
    @Override
    public int compare(Object a, Object b) {
        return index.compare(a, b);
    }

    private abstract class IndexImpl implements Storage.Index {
        protected final ConcurrentSkipListMap<Object,Object> map;

        IndexImpl(Comparator cmp) {
            map = new ConcurrentSkipListMap<>(cmp);
        }

        abstract Object newValue(Object forKey);

        abstract void freeValue(Object value);

        /**
         * Get-or-create. Two threads may both miss and both build a value; putIfAbsent keeps
         * exactly one, and the loser releases its own value so a leaf key id goes back to the free
         * list.
         */
        Object get(Object key) {
            Object v = map.get(key);
            if (v == null) {
                Object nv = newValue(key);
                Object ov = map.putIfAbsent(key, nv);
                if (ov != null) {
                    freeValue(nv);
                    v = ov;
                } else {
                    v = nv;
                }
            }
            return v;
        }

        /**
         * Lookup only: returns null for an absent key and never allocates.
         */
        Object find(Object key) {
            return map.get(key);
        }

        @Override
        public int compare(Object a, Object b) {
            //noinspection unchecked
            return map.comparator().compare(a, b);
        }

        /**
         * Each level supports only its own operations. Leaves override the key methods, parents
         * the index methods, and the rest throw.
         */
        @Override
        public IndexKey getKey(Object keyValue) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IndexKey findKey(Object keyValue) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IndexKeyIterator findKeysAfter(Object keyValue, boolean inclusive) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IndexKeyIterator findKeysBefore(Object keyValue, boolean inclusive) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IndexImpl getIndex(Object keyValue) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IndexImpl findIndex(Object keyValue) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IndexIterator findIndexesAfter(Object keyValue, boolean inclusive) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IndexIterator findIndexesBefore(Object keyValue, boolean inclusive) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IndexKeyIterator keys() {
            throw new UnsupportedOperationException();
        }

        @Override
        public IndexIterator indexes() {
            throw new UnsupportedOperationException();
        }
    }

    private class LeafIndex extends IndexImpl {
        LeafIndex(Comparator cmp) {
            super(cmp);
        }

        @Override
        Object newValue(Object forKey) {
            return allocate();
        }

        @Override
        void freeValue(Object value) {
            free((IndexKey)value);
        }

        @Override
        public IndexKey getKey(Object keyValue) {
            return (IndexKey)get(keyValue);
        }

        @Override
        public IndexKey findKey(Object keyValue) {
            return (IndexKey)find(keyValue);
        }

        @Override
        public IndexKeyIterator findKeysAfter(Object keyValue, boolean inclusive) {
            // Iterators over ConcurrentSkipListMap views are weakly consistent and may see
            // concurrent inserts only partly.
            return new IndexKeyIterator(map.tailMap(keyValue, inclusive).entrySet());
        }

        @Override
        public IndexKeyIterator findKeysBefore(Object keyValue, boolean inclusive) {
            return new IndexKeyIterator(map.headMap(keyValue, inclusive).entrySet());
        }

        @Override
        public IndexKeyIterator keys() {
            return new IndexKeyIterator(map.entrySet());
        }
    }

    private class ParentIndex extends IndexImpl {
        private final int pos;

        ParentIndex(int pos) {
            super(comparators[pos]);
            this.pos = pos;
        }

        @Override
        Object newValue(Object forKey) {
            // Picks the child type by depth. With three comparators, levels 0 and 1 are
            // ParentIndex and level 2 is a LeafIndex.
            if (pos + 1 == comparators.length - 1) {
                return new LeafIndex(comparators[pos + 1]);
            } else {
                return new ParentIndex(pos + 1);
            }
        }

        /**
         * A losing child index was never stored, so nothing needs releasing.
         */
        @Override
        void freeValue(Object value) {
        }

        @Override
        public IndexImpl getIndex(Object keyValue) {
            return (IndexImpl)get(keyValue);
        }

        @Override
        public IndexImpl findIndex(Object keyValue) {
            return (IndexImpl)find(keyValue);
        }

        @Override
        public IndexIterator findIndexesAfter(Object keyValue, boolean inclusive) {
            return new IndexIterator(map.tailMap(keyValue, inclusive).entrySet());
        }

        @Override
        public IndexIterator findIndexesBefore(Object keyValue, boolean inclusive) {
            return new IndexIterator(map.headMap(keyValue, inclusive).entrySet());
        }

        @Override
        public IndexKeyIterator keys() {
            throw new UnsupportedOperationException();
        }

        @Override
        public IndexIterator indexes() {
            return new IndexIterator(map.entrySet());
        }
    }

    @Override
    public IndexKey createReader(ObjectTrie.Page page, long id) {
        return new IndexKey(id, page);
    }

    public static final class IndexKey implements Storage.IndexKey {
        private final int ci;
        private final ObjectTrie.Page page;

        /**
         * ci is the slot offset within the page; for id 200 on a page at address 192, ci is 8.
         */
        IndexKey(long id, ObjectTrie.Page page) {
            this.ci = (int)(id - page.address);
            this.page = page;
        }

        /**
         * Valid only while the slot is on the free list, where it holds the next FreeEntry or
         * null.
         */
        FreeEntry allocate() {
            FreeEntry v = (FreeEntry)page.entries[ci];
            page.entries[ci] = null;
            return v;
        }

        void setNextFree(FreeEntry fe) {
            page.entries[ci] = fe;
        }

        @Override
        public long getId() {
            return page.address + ci;
        }

        @Override
        public Object read() {
            return page.entries[ci];
        }

        @Override
        public Storage.Writer getWriter(Storage.Transaction tx) {
            return ((MemTransaction)tx).add(new Writer(ci, page));
        }
    }

    private static final class IndexKeyIterator implements Storage.IndexKeyIterator {
        private final Iterator<Map.Entry<Object,Object>> iterator;
        /**
         * Key of the entry last returned by next(); null before the first call.
         */
        private Object key;

        IndexKeyIterator(Set<Map.Entry<Object,Object>> entries) {
            iterator = entries.iterator();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public IndexKey next() {
            Map.Entry<Object,Object> entry = iterator.next();
            key = entry.getKey();
            return (IndexKey)entry.getValue();
        }

        @Override
        public Object key() {
            return key;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    private static final class IndexIterator implements Storage.IndexIterator {
        private final Iterator<Map.Entry<Object,Object>> iterator;
        private Object key;

        IndexIterator(Set<Map.Entry<Object,Object>> entries) {
            iterator = entries.iterator();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public IndexImpl next() {
            Map.Entry<Object,Object> entry = iterator.next();
            key = entry.getKey();
            return (IndexImpl)entry.getValue();
        }

        @Override
        public Object key() {
            return key;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public static final class Writer extends MemTransaction.Writer implements Storage.Writer {
        private final int ci;
        private final ObjectTrie.Page page;
        private Object original;

        Writer(int ci, ObjectTrie.Page page) {
            this.ci = ci;
            this.page = page;
            // Captured once at creation. MemTransaction.rollback runs writers newest first, so the
            // oldest original is restored last.
            original = page.entries[ci];
        }

        @Override
        public void write(Object data) {
            page.entries[ci] = data;
        }

        @Override
        public void rollback() {
            page.entries[ci] = original;
        }

        @Override
        void finish() {
        }
    }
}
