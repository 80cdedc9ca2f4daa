/*
 * Builds tables and indexes that all keep their data in one shared ObjectTrie, while sequences and
 * transactions are independent objects. The size figures scan every trie id from 0 to the highest
 * id allocated so far and add up the payload sizes of byte and long arrays found there.
 */
package dcdb.core.mem;

import dcdb.core.Storage;

import java.util.Comparator;

public class MemStorage implements Storage {
    private final ObjectTrie objects;

    public MemStorage() {
        // The argument is used as the trie's page shift, so 6 gives pages of 1 << 6 = 64 entries.
        this(6);
    }

    public MemStorage(int pageSize) {
        objects = new ObjectTrie(pageSize);
    }

    @Override
    public MemSequence createSequence() {
        return new MemSequence();
    }

    @Override
    public MemTable createTable() {
        return new MemTable(objects);
    }

    @Override
    public MemIndex createIndex(Comparator... comparators) {
        return new MemIndex(objects, comparators);
    }

    @Override
    public MemTransaction startTransaction() {
        return new MemTransaction();
    }

    @Override
    public long getObjectSize() {
        long lastId = objects.getMaxId();
        long size = 0;
        // Only byte[] and long[] payloads are counted, with each long taken as 8 bytes; other
        // objects and empty slots add nothing.
        for (long id = 0; id <= lastId; ++id) {
            Object o = objects.get(id);
            if (o instanceof byte[]) {
                size += ((byte[])o).length;
            } else
            if (o instanceof long[]) {
                size += ((long[])o).length * 8;
            }
        }
        return size;
    }

    @Override
    public long getSize() {
        long lastId = objects.getMaxId();
        long size = 0;
        for (long id = 0; id <= lastId; ++id) {
            Object o = objects.get(id);
            if (o instanceof byte[]) {
                size += ((byte[])o).length;
            } else
            if (o instanceof long[]) {
                size += ((long[])o).length * 8;
            }
            // Adds a fixed 24 per id, whether or not the slot currently holds anything.
            size += 24;
        }
        // Adds a fixed 64 per page, counted by walking the whole trie.
        size += objects.getPageCount() * 64;
        return size;
    }

    @Override
    public long getObjectCount() {
        return objects.getObjectCount();
    }
}
