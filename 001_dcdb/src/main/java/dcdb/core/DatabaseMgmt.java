package dcdb.core;

/**
 * Database management interface.
 */
public interface DatabaseMgmt {
  /**
   * Number of handle map pages still reachable, including the root.
   */
  long getActiveHandlePageCount();

  /**
   * Object count as reported by storage.
   */
  long getObjectCount();

  /**
   * Get a list of the names of all tables.
   */
  String[] getTables();

  /**
   * Get a list of the names of all indexes.
   */
  String[] getIndexes();

  /**
   * Get the object count of the specified table.
   */
  long getTableObjectCount(String table);

  /**
   * Get the size of the specified table in bytes.
   */
  long getTableSize(String table);

  /**
   * Get the size of the database in bytes.
   */
  long getSize();

  /**
   * Get the size of the stored objects.
   */
  long getObjectSize();

  /**
   * Get the SQL statements of the cached prepared statements.
   */
  String[] getStatements();

  /**
   * Get the descriptions of the cached prepared statements (execution plans).
   */
  String[] getStatementDescs();
}
