/*
 * Stores table records as slots in the shared ObjectTrie and reuses the slots of deleted records
 * through a chain of FreeRecord markers kept in those freed slots. Each id this table takes from
 * the trie is also appended to a linked list of 12-id blocks, which lets records() stream them in
 * allocation order. Readers and Writers address a slot by its trie page and its offset in that
 * page. A Writer registered with a MemTransaction snapshots the slot's prior value, and a slot
 * left null at finish, or restored to null on rollback, is pushed onto the free chain.
 */
package dcdb.core.mem;

import dcdb.core.Storage;

public class MemTable implements Storage.Table, ObjectTrie.ReaderFactory<MemTable.Reader> {
    private final ObjectTrie objects;

    /**
     * A fixed block of 12 record ids; count is how many are filled, and new blocks are only linked
     * after lastRecordPage.
     */
    private static final class RecordPage {
        final long[] records;
        int count;

        RecordPage next;

        RecordPage() {
            records = new long[12];
        }
    }

    /**
     * Names the id of a free slot; firstFree holds the head, and each free slot stores the
     * FreeRecord of the slot freed before it, or null at the end of the chain.
     */
    private static final class FreeRecord {
        final long id;

        FreeRecord(long id) {
            this.id = id;
        }
    }
    private final RecordPage firstRecordPage = new RecordPage();
    private RecordPage lastRecordPage = firstRecordPage;
    private volatile FreeRecord firstFree;

    public MemTable(ObjectTrie objects) {
        this.objects = objects;
    }

    @Override
    public Reader newRecord(Storage.Transaction tx) {
        // This unlocked check skips the monitor when no slot is free; it is repeated under the
        // lock because another thread may have taken the last free slot in between.
        if (firstFree != null) {
            synchronized (this) {
                if (firstFree != null) {
                    long id = firstFree.id;
                    Reader r = objects.getReader(this, id);
                    // Takes the link stored in the reused slot as the new head. Example: freeing 5
                    // then 9 leaves firstFree naming 9, with slot 9 holding FreeRecord(5) and slot
                    // 5 null; reuse hands out 9 and then 5, after which firstFree is null.
                    firstFree = r.allocate();
                    return r;
                }
            }
        }
        Reader r = objects.allocate(this);
        // Appends under the first block's monitor, which RecordIterator also locks, so counts and
        // next links are never read half-updated.
        synchronized (firstRecordPage) {
            // Once the last block's 12 ids are full a new block is linked; the 13th id lands in
            // slot 0 of the second block.
            if (lastRecordPage.count == lastRecordPage.records.length) {
                lastRecordPage = lastRecordPage.next = new RecordPage();
            }
            lastRecordPage.records[lastRecordPage.count++] = r.getId();
        }
        return r;
    }

    private void free(Writer w) {
        // Uses the same monitor as the reuse path in newRecord, so pushing and popping the chain
        // never interleave.
        synchronized (this) {
            w.setFreeRecord(firstFree);
            firstFree = new FreeRecord(w.getId());
        }
    }

    @Override
    public Reader createReader(ObjectTrie.Page page, long id) {
        return new Reader(id, page);
    }

    @Override
    public Reader getReader(long id) {
        return objects.getReader(this, id);
    }

    @Override
    public RecordIterator records() {
        return new RecordIterator(firstRecordPage);
    }

    public final class Reader implements Storage.Reader {
        private final int ci;
        private final ObjectTrie.Page page;

        Reader(long id, ObjectTrie.Page page) {
            // The offset inside the page; with a page shift of 6, id 130 on the page at address
            // 128 gives offset 2.
            this.ci = (int)(id - page.address);
            this.page = page;
        }

        FreeRecord allocate() {
            // Called only under the table lock from newRecord; a null slot yields null, which ends
            // the free chain.
            Object cv = page.entries[ci];
            if (cv instanceof FreeRecord) {
                page.entries[ci] = null;
                return (FreeRecord)cv;
            }
            return null;
        }

        @Override
        public long getId() {
            return page.address + ci;
        }

        @Override
        public Object read() {
            Object cv = page.entries[ci];
            // A free slot reads as empty, so the chain marker is never exposed as record data.
            if (cv instanceof FreeRecord) {
                return null;
            }
            return cv;
        }

        @Override
        public Writer getWriter(Storage.Transaction tx) {
            // Each call snapshots the slot's current value in a new Writer and registers it with
            // the transaction, which must be a MemTransaction.
            return ((MemTransaction)tx).add(new Writer(ci, page));
        }
    }

    public final class Writer extends MemTransaction.Writer implements Storage.Writer {
        private final int ci;
        private final ObjectTrie.Page page;
        private Object original;

        Writer(int ci, ObjectTrie.Page page) {
            this.ci = ci;
            this.page = page;
            original = page.entries[ci];
        }

        public long getId() {
            return page.address + ci;
        }

        @Override
        public void write(Object data) {
            page.entries[ci] = data;
        }

        @Override
        public void rollback() {
            page.entries[ci] = original;
            // A null snapshot means the writer was made on a record whose slot was still empty, as
            // newRecord leaves it, so undoing also returns that slot to the free chain.
            if (original == null) {
                free(this);
            }
        }

        @Override
        void finish() {
            // Writing null deletes a record: when the transaction finishes, the emptied slot joins
            // the free chain.
            if (page.entries[ci] == null) {
                free(this);
            }
        }

        void setFreeRecord(FreeRecord r) {
            // Overwrites the slot with the link to the previously freed slot, or null if the chain
            // was empty.
            page.entries[ci] = r;
        }
    }

    public static class RecordIterator implements Storage.RecordIterator {
        private RecordPage page;
        private int pos;
        private final RecordPage lock;

        RecordIterator(RecordPage page) {
            this.page = page;
            // Keeps the first block as the lock for the whole walk, matching the monitor newRecord
            // appends under.
            this.lock = page;
        }

        @Override
        public int next(long[] buffer) {
            // Fills the buffer across blocks and returns how many ids were copied. A short count
            // means the end of the list was reached; later calls can still return ids appended
            // meanwhile, because pos stays at the last block's count.
            int count = 0;
            synchronized (lock) {
                while (count < buffer.length) {
                    RecordPage next = page.next;
                    while (count < buffer.length && pos < page.count) {
                        buffer[count++] = page.records[pos++];
                    }
                    // A finished block moves the walk to the next one, or stops if none is linked
                    // yet; a buffer filled mid-block leaves pos there for the next call.
                    if (pos == page.count) {
                        if (next == null) {
                            break;
                        }
                        page = next;
                        pos = 0;
                    }
                }
            }
            return count;
        }
    }
}
