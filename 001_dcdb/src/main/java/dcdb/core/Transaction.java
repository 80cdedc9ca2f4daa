/*
 * Tracks one session's transaction on top of a storage transaction: the records it has locked,
 * pending index key changes per record handle, and the cursors opened under it. Commit writes the
 * pending key changes through a temporary cursor and finishes the storage transaction. The
 * database then records the commit, each locked record is told it was committed, and the cursors
 * are closed. Rollback undoes the storage transaction and each locked record, then drops pending
 * changes and closes cursors.
 */
package dcdb.core;

import dcdb.DatabaseException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Logger;

public class Transaction {

    private static final Logger logger = Logger.getLogger(Transaction.class.getName());

    private final Set<RecordHandle> lockedRecords = new HashSet<RecordHandle>();
    /**
     * Sorted by record handle, so key changes are written in a fixed order at commit.
     */
    private final SortedMap<RecordHandle, IndexIO.KeyChanges> keyChanges = new TreeMap<RecordHandle, IndexIO.KeyChanges>();
    private final List<Cursor> cursors = new ArrayList<Cursor>();

    final Session session;
    final Storage.Transaction stx;
    private long timeout;
    private History committedHistory;
    private Cursor waitingCursor;
    private long waitTime;
    private int waitTimeouts;

    public Transaction(Session session)
    {
        this.session = session;
        this.stx = session.database.storage.startTransaction();
    }

    @Override
    protected void finalize() {
        // A last resort: if records are still locked, the storage transaction and each locked
        // record are rolled back; cursors are closed either way.
        if (!lockedRecords.isEmpty()) {
            logger.severe("cleaning up unfinished transaction");
            try {
                stx.rollback();
            } catch (DatabaseException ex) {
                throw new RuntimeException(ex);
            }
            for (RecordHandle r: lockedRecords)
                r.rollback(this);
        }
        closeCursors();
    }

    void addCursor(Cursor cursor) {
        cursors.add(cursor);
    }

    public boolean isCommitted() {
        return committedHistory != null;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public Cursor getWaitingCursor() {
        return waitingCursor;
    }

    public void setWaitingCursor(Cursor cursor, long waitTime) {
        waitingCursor = cursor;
        // Wait time adds up across calls while the waiting cursor is replaced each time.
        this.waitTime += waitTime;
    }

    public void timeout() { waitTimeouts++; }

    public long getWaitTime() {
        return waitTime;
    }

    public int getWaitTimeouts() {
        return waitTimeouts;
    }

    public long getWaitStartTime() {
        Cursor waitingCursor = this.waitingCursor;
        if (waitingCursor != null)
            return waitingCursor.getWaitStartTime();
        return 0;
    }

    void locked(RecordHandle r) {
        lockedRecords.add(r);
    }

    private void closeCursors() {
        // Warns at most once per pass, and not at all when the session turns warnings off; every
        // cursor is still closed.
        boolean warned = !session.getWarnOnUnclosedCursor();
        for (Cursor c: cursors) {
            if (!warned && !c.isClosed()) {
                logger.warning("closing cursor");
                warned = true;
            }
            c.close();
        }
        cursors.clear();
    }

    public void rollback()
            throws DatabaseException {
        // Storage is rolled back first; if that throws, the locked records are not released.
        stx.rollback();
        for (RecordHandle r: lockedRecords)
            r.rollback(this);
        lockedRecords.clear();
        keyChanges.clear();
        closeCursors();
    }

    void setCommitted(History history) {
        committedHistory = history;
    }

    private void writeKeyChanges()
            throws DatabaseException {
        Cursor cursor = new Cursor(this, session.database.getCurrentHistory());
        for (Map.Entry<RecordHandle, IndexIO.KeyChanges> keyChangeEntry: keyChanges.entrySet()) {
            RecordHandle keyHandle = keyChangeEntry.getKey();
            keyHandle.write(cursor, keyChangeEntry.getValue());
        }
        cursor.close();
    }

    public void commit()
            throws DatabaseException {

        if (!keyChanges.isEmpty()) {
            try {
                writeKeyChanges();
            } catch (DatabaseException ex) {
                // A failed key write rolls back the whole transaction before the exception is
                // rethrown.
                rollback();
                throw ex;
            }
            keyChanges.clear();
        }

        Iterator<RecordHandle> ri = lockedRecords.iterator();

        boolean finished = false;
        try {
            stx.finish();
            finished = true;
        } finally {
            // If finish throws, rollback runs and the exception propagates, skipping the database
            // commit and record notifications.
            if (!finished)
                rollback();
        }

        session.database.commit(this);

        // Records are notified only after the database has accepted the commit.
        while (ri.hasNext())
            ri.next().committed(this);
        lockedRecords.clear();

        closeCursors();
    }

    public IndexIO.KeyChanges getKeyChanges(RecordHandle handle, boolean create) {
        IndexIO.KeyChanges changes = keyChanges.get(handle);
        // With create false, a handle with no pending changes gets null rather than an empty
        // entry.
        if (changes == null && create) {
            keyChanges.put(handle, changes = new IndexIO.KeyChanges());
        }
        return changes;
    }
}
