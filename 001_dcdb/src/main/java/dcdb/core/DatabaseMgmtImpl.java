/*
 * Reports statistics about a Database by reading its package-visible fields directly: the handle
 * map, the storage totals, the table map and the statement cache. Per-table figures walk the
 * table's record ids in batches of 32 from the storage iterator. Name listings copy the current
 * keys of the concurrent maps into arrays.
 */
package dcdb.core;

import dcdb.DatabaseException;

import java.util.Collection;

public class DatabaseMgmtImpl implements DatabaseMgmt {
  private final Database db;

  public DatabaseMgmtImpl(Database db) {
    this.db = db;
  }

  @Override
  public long getActiveHandlePageCount() {
    return db.handles.getPageCount();
  }

  @Override
  public long getObjectCount() {
    return db.storage.getObjectCount();
  }

  @Override
  public String[] getTables() {
    Collection<String> tables = db.tables.keySet();
    // The array is sized from a count read before iterating. The break stops the copy if tables
    // added in the meantime would overflow it, and tables removed in the meantime leave trailing
    // null slots.
    String[] rv = new String[tables.size()];
    int i = 0;
    for (String table : tables) {
      if (i == rv.length)
        break;
      rv[i++] = table;
    }

    return rv;
  }

  @Override
  public String[] getIndexes() {
    return new String[0]; // FIXME: implement this
  }

  @Override
  public long getTableObjectCount(String table) {
    Table t = db.tables.get(table);
    long count = 0;
    Storage.RecordIterator r = t.storage.records();
    long[] buf = new long[32];
    // A batch shorter than the buffer marks the end; e.g. 70 records come back as 32, 32 and 6,
    // giving 70, while exactly 64 records need a final empty batch of 0.
    for (int rc; ; ) {
      rc = r.next(buf);
      count += rc;
      if (rc != buf.length)
        break;
    }

    return count;
  }

  @Override
  public long getTableSize(String table) {
    Table t = db.tables.get(table);
    long size = 0;
    Storage.RecordIterator r = t.storage.records();
    long[] buf = new long[32];
    for (int rc; ; ) {
      rc = r.next(buf);
      for (int i = 0; i < rc; i++) {
        Storage.Reader rr = t.storage.getReader(buf[i]);
        byte[] data;
        try {
          // A record whose read throws is skipped and adds nothing; a null value also adds 0.
          data = (byte[]) rr.read();
        } catch (DatabaseException ex) {
          continue;
        }

        if (data != null)
          size += data.length;
      }
      if (rc != buf.length)
        break;
    }

    return size;
  }

  @Override
  public long getSize() {
    return db.storage.getSize();
  }

  @Override
  public long getObjectSize() {
    return db.storage.getObjectSize();
  }

  @Override
  public String[] getStatements() {
    Collection<String> stmts = db.stmtCache.keySet();
    String[] rv = new String[stmts.size()];
    int i = 0;
    for (String stmt : stmts) {
      if (i == rv.length)
        break;
      rv[i++] = stmt;
    }

    return rv;
  }

  @Override
  public String[] getStatementDescs() {
    Collection<String> stmts = db.stmtCache.keySet();
    String[] rv = new String[stmts.size()];
    int i = 0;
    for (String stmt : stmts) {
      if (i == rv.length)
        break;
      // Each entry is the SQL text, a newline, then the statement's plan description.
      rv[i++] = stmt + "\n" + db.stmtCache.get(stmt).getPlanDescription();
    }

    return rv;
  }
}
