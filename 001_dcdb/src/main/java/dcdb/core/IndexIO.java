package dcdb.core;

import dcdb.DatabaseException;

import java.util.Arrays;

/**
 * A handle to work with an Index.
 */
public class IndexIO {
  private static final long[] EMPTY = new long[0];

  final Index index;

  public IndexIO(Index index) {
    this.index = index;
  }

  public RecordIterator records(RecordHandle handle, Cursor cursor) throws DatabaseException {
    // Iterates the records stored for a particular key, including this transaction's changes.
    return new RecordIterator((long[]) handle.read(cursor), cursor.transaction.getKeyChanges(handle, false));
  }

  public KeyChanges newKeyChanges() {
    return new KeyChanges();
  }

  /**
   * Stored id count plus this transaction's pending delta. With 3 stored ids and one pending
   * removal, the count is 2, so the key is not empty. The read is for update.
   */
  public boolean isEmpty(RecordHandle handle, Cursor cursor) throws DatabaseException {
    Object data = handle.readForUpdate(cursor);
    int wlen = data == null ? 0 : ((long[]) (data)).length;
    KeyChanges changes = cursor.transaction.getKeyChanges(handle, false);
    if (changes != null)
      wlen += changes.delta;
    return wlen == 0;
  }

  /**
   * Pending adds and removes for one index key in a transaction. -1 marks a free slot, so id -1
   * cannot be tracked. delta is the net change in id count.
   */
  public static final class KeyChanges implements RecordHandle.Writer {
    private long[] add = EMPTY;
    private long[] remove = EMPTY;

    private int delta;

    public void add(long record) {
      // delta changes even when a pending removal is cancelled, so a remove then an add nets to 0
      // and write stays sized right.
      delta++;
      // A pending removal of the same record cancels out.
      for (int i = 0; i < remove.length; i++) {
        if (remove[i] == record) {
          remove[i] = -1;
          return;
        }
      }

      // Reuse a free slot; the record must not already be included.
      for (int i = 0; i < add.length; i++) {
        if (add[i] == -1) {
          add[i] = record;
          return;
        }
        assert add[i] != record : "record added twice";
      }

      // Add at end, growing array.
      add = Arrays.copyOf(add, add.length + 1);
      add[add.length - 1] = record;
    }

    public void remove(
        long record) {
      delta--;
      // A pending addition of the same record cancels out.
      for (int i = 0; i < add.length; i++) {
        if (add[i] == record) {
          add[i] = -1;
          return;
        }
      }

      // Include in deleted to avoid returning it in reads.
      for (int i = 0; i < remove.length; i++) {
        if (remove[i] == -1) {
          remove[i] = record;
          return;
        }
        assert remove[i] != record : "record removed twice";
      }

      remove = Arrays.copyOf(remove, remove.length + 1);
      remove[remove.length - 1] = record;
    }

    public boolean isRemoved(long id) {
      for (long cid : remove) {
        if (cid == id)
          return true;
      }
      return false;
    }

    @Override
    public Object write(Object original) {
      long[] orig;
      if (original == null)
        orig = EMPTY;
      else
        orig = (long[]) original;
      // Sized as the original length plus delta. This assumes every removed id is in the original
      // and no added id is; the assert checks the fill.
      long[] copy = new long[orig.length + delta];
      int rc = 0;
      // Copy the original ids that are not removed.
      for (long oid : orig) {
        boolean removeId = false;
        for (long rid : remove) {
          if (oid == rid) {
            removeId = true;
            break;
          }
        }
        if (!removeId)
          copy[rc++] = oid;
      }

      for (long aid : add) {
        if (aid == -1)
          continue;
        copy[rc++] = aid;
      }

      assert rc == copy.length : "not all index slots filled";

      return copy;
    }
  }

  /**
   * Shared by iterators that have no changes. Iterators only read it.
   */
  private static final KeyChanges EMPTY_CHANGES = new KeyChanges();

  public static class RecordIterator implements Storage.RecordIterator {
    private final long[] records;
    private final KeyChanges changes;

    private int pos;
    private int cpos;

    RecordIterator(long[] records, KeyChanges changes) {
      this.records = records != null ? records : EMPTY;
      this.changes = changes != null ? changes : EMPTY_CHANGES;
    }


    /**
     * Returns stored ids first, then pending additions, skipping free slots. Removed ids are not
     * filtered out here; hasStaleRecords tells the caller they may appear. A short return means
     * the end, and later calls return 0.
     */
    @Override
    public int next(long[] buffer) {
      int count = 0;
      for (; count < buffer.length && pos < records.length; ) {
        buffer[count++] = records[pos++];
      }
      if (pos == records.length) {
        for (; count < buffer.length && cpos < changes.add.length; ) {
          if (changes.add[cpos] != -1)
            buffer[count++] = changes.add[cpos];
          cpos++;
        }
      }
      return count;
    }

    /**
     * @return true if stale records due to transaction changes are present.
     */
    public boolean hasStaleRecords() {
      return changes.remove.length > 0;
    }
  }
}
