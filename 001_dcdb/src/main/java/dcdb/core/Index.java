/*
 * Describes one index: its name, whether keys must be unique, the storage that holds its entries,
 * the table it covers and the indexed columns in key order.
 */
package dcdb.core;

public class Index {
  final String name;

  final Storage.Index storage;

  final Table table;

  final Column[] columns;

  final boolean unique;

  public Index(String name, boolean unique, Storage.Index storage, Table table, Column[] columns) {
    this.name = name;
    this.unique = unique;
    this.storage = storage;
    this.table = table;
    this.columns = columns;
  }

  /**
   * Check if this index contains the specified column.
   *
   * <p>This checks identity equality.
   */
  public boolean contains(Column column) {
    // Compares Column objects by reference, so only the table's own Column instances match.
    for (Column c : columns) {
      if (c == column)
        return true;
    }
    return false;
  }

  public Storage.Index getStorage() {
    return storage;
  }
}
