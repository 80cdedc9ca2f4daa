/*
 * Maps dense long ids to object slots in a tree of fixed-size pages. Each page holds 1 <<
 * pageShift entries addressed by an id's low bits, and the remaining bits, taken pageShift at a
 * time starting from the lowest, choose a child page at each level. Ids come from one atomic
 * counter; allocate is the only path that creates pages, while getPage and get only walk existing
 * ones. Child arrays grow under the parent's monitor and are published through a volatile field.
 */
package dcdb.core.mem;

import dcdb.core.Storage;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class ObjectTrie {
    private static final Page[] EMPTY_PAGES = new Page[0];

    private final int pageShift;
    /**
     * Selects the offset within a page; a shift of 6 gives mask 63.
     */
    private final int pageMask;
    private final Page rootPage;

    public final static class Page {
        public final long address;
        public final Object[] entries;
        /**
         * Sized to one past the highest child index needed so far, and replaced by a longer copy
         * when a larger index appears.
         */
        volatile Page[] children;

        private Page(long address, int pageShift) {
            this.address = address;
            this.entries = new Object[1 << pageShift];
            children = EMPTY_PAGES;
        }

        /**
         * Returns the count passed in plus this page and all of its descendants.
         */
        long countPages(long count) {
            for (Page p : children) {
                if (p != null) {
                    count = p.countPages(count);
                }
            }
            return count + 1;
        }

        /**
         * Counts non-null entries, so a slot set back to null is not counted.
         */
        long countRecords(long count) {
            for (Object e : entries) {
                if (e != null) {
                    ++count;
                }
            }

            for (Page p : children) {
                if (p != null) {
                    count = p.countRecords(count);
                }
            }
            return count;
        }
    }

    public interface ReaderFactory<T extends Storage.Reader> {
        T createReader(Page page, long id);
    }

    private final AtomicLong nextRecord = new AtomicLong(0);

    public ObjectTrie(int pageShift) {
        this.pageShift = pageShift;
        pageMask = (1 << pageShift) - 1;
        rootPage = new Page(0, pageShift);
    }

    private Page getOrCreatePage(long id) {
        Page p = rootPage;
        int depth = 0;
        // Example with shift 6 and id 4200: pid 65 picks root child 1 at address 64, then pid 1
        // picks its child 1 at address 4096 + 64 = 4160, which equals 4200 with its low 6 bits
        // cleared.
        for (long pid = id >> pageShift; pid > 0; pid >>= pageShift, depth += pageShift) {
            int ci = (int)(pid & pageMask);
            Page[] children = p.children;
            Page next;
            // The fast path reads the volatile children array without locking and follows an
            // existing child.
            if (ci < children.length && (next = children[ci]) != null) {
                p = next;
            } else {
                // The new page is built before locking and is dropped if another thread installs a
                // child at ci first.
                Page newPage = new Page(((long) ci << pageShift << depth) + p.address, pageShift);
                synchronized (p) {
                    children = p.children;
                    if (ci >= children.length) {
                        p.children = children = Arrays.copyOf(children, ci + 1);
                    }
                    if (children[ci] != null) {
                        p = children[ci];
                    } else {
                        p = newPage;
                        children[ci] = newPage;
                    }
                }
            }
        }
        assert p.address == (id & ~pageMask) : "wrong computed page address: " + (id & ~pageMask) + " != " + p.address;
        return p;
    }

    public <T extends Storage.Reader> T allocate(ReaderFactory<T> readerFactory) {
        long id = nextRecord.getAndIncrement();
        return readerFactory.createReader(getOrCreatePage(id), id);
    }

    public Page getPage(long id) {
        Page p = rootPage;
        // Creates nothing, so it expects ids already handed out by allocate, whose pages exist.
        for (long pid = id >> pageShift; pid > 0; pid >>= pageShift) {
            int ci = (int)(pid & pageMask);
            p = p.children[ci];
        }
        return p;
    }

    public <T extends Storage.Reader> T getReader(ReaderFactory<T> readerFactory, long id) {
        return readerFactory.createReader(getPage(id), id);
    }

    public Object get(long id) {
        // The low bits select the entry; id 4200 with shift 6 is entry 40 of its page.
        return getPage(id).entries[(int)(id & pageMask)];
    }

    public long getMaxId() {
        // Is -1 before any allocation, so scans from 0 up to this value then do nothing.
        return nextRecord.get() - 1;
    }

    public long getObjectCount() {
        return rootPage.countRecords(0);
    }

    public long getPageCount() {
        return rootPage.countPages(0);
    }
}
