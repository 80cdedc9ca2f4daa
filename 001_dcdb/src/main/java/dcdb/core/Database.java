/*
 * Holds the catalog of one database: named tables, indexes and sequences, a cache of parsed
 * statements shared by SQL text, and the current History, which advances by one sequence number on
 * each commit. Names are checked and upper-cased by NameValidator before they are stored. The
 * concurrent maps with putIfAbsent let each name register at most once, even when objects are
 * created from several threads. Tables, indexes and sequences get their storage from the Storage
 * passed in. An index must be created after its table, since createIndex resolves the table and
 * its columns by name.
 */
package dcdb.core;

import dcdb.ColumnDef;
import dcdb.DatabaseException;
import dcdb.IndexColumnDef;

import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class Database {
  /**
   * Backend that creates the storage behind every table, index and sequence; DatabaseMgmtImpl also
   * reads it directly for totals.
   */
  final Storage storage;

  /**
   * Shared map from record ids to RecordHandle objects; DatabaseMgmtImpl reports its page count.
   */
  final HandleMap handles = new HandleMap();

  /**
   * Guarded by this object's monitor; it is replaced only in makeNewHistory, which both callers
   * reach inside synchronized (this).
   */
  private History currentHistory = new History(0);

  /**
   * Keyed by the exact SQL text, so texts that differ only in spacing or case get separate
   * entries.
   */
  final ConcurrentHashMap<String, Statement> stmtCache = new ConcurrentHashMap<>();

  private final ConcurrentHashMap<String, Storage.Sequence> sequences =
      new ConcurrentHashMap<String, Storage.Sequence>();

  final ConcurrentHashMap<String, Table> tables = new ConcurrentHashMap<String, Table>();

  private final ConcurrentHashMap<String, Index> indexes =
      new ConcurrentHashMap<String, Index>();

  private final NameValidator nameValidator = new NameValidator();

  private final ColumnMapper columnMapper = new ColumnMapper(nameValidator);

  private final QueryPlanBuilder planBuilder = new QueryPlanBuilder();

  private boolean warnOnUnclosedCursor;

  public Database(Storage storage) {
    this.storage = storage;
  }

  public void close() {
  }

  public History getCurrentHistory() {
    synchronized (this) {
      return currentHistory;
    }
  }

  /**
   * The caller must hold the monitor. The current history is aged into the new one before the
   * swap, so the chain stays linked in sequence order; e.g. current sequence 4 yields sequence 5,
   * and 4 then points to 5.
   */
  private History makeNewHistory() {
    History h = new History(currentHistory.getSequence() + 1);
    currentHistory.age(h);
    currentHistory = h;
    return h;
  }

  public History getNewHistory() {
    synchronized (this) {
      return makeNewHistory();
    }
  }

  void commit(Transaction transaction) {
    synchronized (this) {
      transaction.setCommitted(makeNewHistory());
    }
  }

  public Session newSession() {
    return new Session(this);
  }

  public Storage getStorage() {
    return storage;
  }

  public void createSequence(String sequenceName) throws DatabaseException {
    sequenceName = nameValidator.validateName(sequenceName);
    // putIfAbsent checks and registers the validated name in one atomic step, so a second create
    // of the same name throws.
    if (sequences.putIfAbsent(sequenceName, storage.createSequence()) != null)
      throw DBAppException.duplicateObjectName(sequenceName);
  }

  public long readSequence(String sequenceName) throws DatabaseException {
    Storage.Sequence s = sequences.get(sequenceName);
    if (s == null) {
      // Names are stored upper-cased, so a lookup that misses with the given text retries with its
      // upper-case form; e.g. "seq1" finds "SEQ1".
      s = sequences.get(sequenceName.toUpperCase(Locale.ROOT));
      if (s == null)
        throw DBAppException.unknownSequence(sequenceName);
    }
    return s.nextValue();
  }

  public void setSequence(String sequenceName, long value) throws DatabaseException {
    getSequence(sequenceName).setValue(value);
  }

  public Table getTable(String tableName) throws DatabaseException {
    // Looked up by the exact key, which createTable stored upper-cased, so callers must pass the
    // upper-case name.
    Table t = tables.get(tableName);
    if (t == null)
      throw DBAppException.unknownTable(tableName);
    return t;
  }

  /**
   * Get a (shared) statement by SQL statement.
   */
  public Statement getStatement(String sql) throws DatabaseException {
    // Two threads that miss at once may both build a Statement; putIfAbsent keeps the first, and
    // the other caller returns that one, so every caller shares one instance per SQL text.
    Statement stmt = stmtCache.get(sql);
    if (stmt == null) {
      stmt = new dcdb.core.Statement(this, sql, planBuilder);
      Statement pstmt = stmtCache.putIfAbsent(sql, stmt);
      if (pstmt != null)
        stmt = pstmt;
    }
    return stmt;
  }

  public Table createTable(String tableName, ColumnDef... columnDefs) throws DatabaseException {
    tableName = nameValidator.validateName(tableName);

    Column[] columns = columnMapper.createColumns(columnDefs);

    Storage.Table tableStorage = storage.createTable();
    Table table = new Table(tableName, tableStorage, columns);

    if (tables.putIfAbsent(tableName, table) != null)
      throw DBAppException.duplicateObjectName(tableName);

    return table;
  }

  public Index createIndex(String indexName, boolean unique, String tableName, IndexColumnDef... columnDefs) throws DatabaseException {
    indexName = nameValidator.validateName(indexName);

    Table table = getTable(tableName);

    Column[] columns = new Column[columnDefs.length];
    Comparator[] comparators = new Comparator[columns.length];
    for (int i = 0; i < columnDefs.length; i++) {
      // Index column names are upper-cased before the lookup in the table. A descending column
      // uses its type's reverse comparator, so the index storage orders those keys from high to
      // low.
      columns[i] = table.getColumn(columnDefs[i].getName().toUpperCase(Locale.ROOT));
      if (columnDefs[i].isAscending())
        comparators[i] = columns[i].dataType;
      else
        comparators[i] = columns[i].dataType.getReverseComparator();
    }

    Storage.Index indexStorage = storage.createIndex(comparators);
    Index index = new Index(indexName, unique, indexStorage, table, columns);

    // The index is added to the table only after its name is registered, so a duplicate name
    // leaves the table's index list unchanged.
    if (indexes.putIfAbsent(indexName, index) != null)
      throw DBAppException.duplicateObjectName(indexName);
    table.addIndex(index);
    return index;
  }

  public Storage.Sequence getSequence(String seqName) throws DatabaseException {
    // Unlike readSequence, this looks up only the exact name given, with no upper-case retry.
    Storage.Sequence seq = sequences.get(seqName);
    if (seq == null)
      throw DBAppException.unknownSequence(seqName);
    return seq;
  }

  public boolean getWarnOnUnclosedCursor() {
    return warnOnUnclosedCursor;
  }

  public void setWarnOnUnclosedCursor(boolean warnOnUnclosedCursor) {
    this.warnOnUnclosedCursor = warnOnUnclosedCursor;
  }

  public DatabaseMgmt getMgmt() {
    // Returns a fresh view on each call; that view reads this database's maps live rather than
    // from a snapshot.
    return new DatabaseMgmtImpl(this);
  }
}
