/*
 * Keeps the Writers added during a transaction in a singly linked stack, newest first, ending at a
 * shared sentinel. finish lets every writer settle its change. rollback undoes them from newest to
 * oldest, so a slot written through two writers ends at the older writer's snapshot.
 */
package dcdb.core.mem;

import dcdb.core.Storage;

public class MemTransaction implements Storage.Transaction {
    public static class Writer {
        private static final Writer SENTINEL = new Writer();
        Writer prev;

        public void rollback() {
        }

        void finish() {
        }
    }

    private Writer lastWrite = Writer.SENTINEL;

    public <T extends Writer> T add(T writer) {
        // A non-null prev marks a writer as already registered, so adding it again changes
        // nothing.
        if (writer.prev == null) {
            writer.prev = lastWrite;
            lastWrite = writer;
        }
        return writer;
    }

    @Override
    public void finish() {
        for (Writer w = lastWrite; w != null; w = w.prev) {
            w.finish();
        }
    }

    @Override
    public void rollback() {
        // Each writer is unlinked from lastWrite as it is undone, down to and past the sentinel.
        for (Writer w = lastWrite; w != null; w = lastWrite) {
            w.rollback();
            lastWrite = w.prev;
        }
    }
}
