/*
 * Holds the run-time state of one execution of a Statement on a Cursor: a bind variable for each
 * declared parameter, a QueryRecord for each table entry of the statement, and the value
 * references for either the update columns or the select columns. The row iterator is built lazily
 * on first use. next, delete, update and insert all pull rows from that same iterator, so rows
 * consumed by one call are not seen by a later one. Value references are bound to this context, so
 * each one evaluates against the rows and variables current after the latest advance.
 */
package dcdb.core;

import dcdb.DatabaseException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class QueryContext {
  final Cursor cursor;

  private final Statement statement;

  private QueryIterator queryIterator;

  /**
   * Keyed by the same names as the statement's tables map, with one RecordIO-backed QueryRecord
   * for each.
   */
  final Map<String, QueryRecord> queryRecords =
      new HashMap<String, QueryRecord>();

  private final Map<String, Var> variables =
      new HashMap<String, Var>();

  private final Column[] updateColumns;

  private final Statement.ValueRef[] updateValueRefs;

  private final Statement.ValueRef[] selectColumns;

  private final Collection<IndexIO> updateIndexes;

  public QueryContext(Cursor cursor, Statement statement, Set<String> parameterNames) throws DatabaseException {
    this.cursor = cursor;
    this.statement = statement;
    // Every declared parameter starts with a Var whose value stays null until it is set.
    for (String parameterName : parameterNames)
      variables.put(parameterName, new Var());
    for (Map.Entry<String, Table> te : statement.tables.entrySet()) {
      Table t = te.getValue();
      queryRecords.put(te.getKey(), new QueryRecord(new RecordIO(t)));
    }
    // Statements with update columns, used by update and insert, get update value references and
    // index handles. Other statements with select columns get select value references instead.
    // Statements with neither keep all four fields null.
    if (statement.updateColumns != null) {
      selectColumns = null;
      updateColumns = statement.updateColumns;
      updateValueRefs = new Statement.ValueRef[updateColumns.length];
      for (int i = 0; i < updateValueRefs.length; i++)
        updateValueRefs[i] = statement.updateOperands[i].createValueRef(this);
      updateIndexes = new ArrayList<IndexIO>();
      for (Index i : statement.updateIndexes) {
        updateIndexes.add(new IndexIO(i));
      }
    } else if (statement.selectColumns != null) {
      updateColumns = null;
      updateValueRefs = null;
      selectColumns = new Statement.ValueRef[statement.selectColumns.length];
      for (int i = 0; i < selectColumns.length; i++) {
        selectColumns[i] = statement.selectColumns[i].createValueRef(this);
      }
      updateIndexes = null;
    } else {
      selectColumns = null;
      updateColumns = null;
      updateValueRefs = null;
      updateIndexes = null;
    }
  }

  /**
   * Close this query context.
   */
  public void close() {
    cursor.close();
  }

  public Var getBindVar(String name) throws DatabaseException {
    Var var = variables.get(name);
    // Only names declared at construction have a Var; any other name throws instead of returning
    // null.
    if (var == null)
      throw DBAppException.unsetParameter(name);
    return var;
  }

  public Object getBindVariable(String name) throws DatabaseException {
    Var var = variables.get(name);
    if (var == null)
      throw DBAppException.unsetParameter(name);
    return var.value;
  }

  public void setBindVariable(String name, Object value) {
    // Only names declared at construction have a Var in this map.
    variables.get(name).value = value;
  }

  private QueryIterator query() throws DatabaseException {
    // Created on first need, so no iterator is built until rows are read.
    if (queryIterator == null)
      queryIterator = statement.createIterator(this);
    return queryIterator;
  }

  public boolean next() throws DatabaseException {
    QueryIterator query = query();
    if (query.next()) {
      // For a select-for-update statement, each record handle on the row is read for update
      // through the cursor as soon as the row is reached.
      if (statement.selectForUpdate) {
        for (QueryRecord qr : queryRecords.values()) {
          qr.getRecordHandle().readForUpdate(cursor);
        }
      }
      return true;
    }
    return false;
  }

  public QueryRecord getQueryRecord(String tableName) {
    return queryRecords.get(tableName);
  }

  public Object[] getUpdateValues(Object[] r) throws DatabaseException {
    // Fills the caller's array in place, so one array can be reused across rows; each value is
    // computed from the current row.
    for (int i = 0; i < updateValueRefs.length; i++)
      r[i] = updateValueRefs[i].get();
    return r;
  }

  public Object[] getSelectValues(Object[] r) throws DatabaseException {
    for (int i = 0; i < selectColumns.length; i++)
      r[i] = selectColumns[i].get();
    return r;
  }

  public int delete() throws DatabaseException {
    int count = 0;
    QueryIterator query = query();
    while (query.next()) {
      for (QueryRecord qr : queryRecords.values()) {
        RecordHandle h = qr.getRecordHandle();
        // Counts one for each table record present on the row, so a row that joins two tables adds
        // 2.
        if (h != null) {
          qr.delete(cursor);
          count++;
        }
      }
    }
    return count;
  }

  public int update() throws DatabaseException {
    int count = 0;
    // Takes the statement's first and only table record; the update works on that single table.
    QueryRecord r = queryRecords.values().iterator().next(); // Single.
    // Allocated once and refilled for every row.
    Object[] values = new Object[updateColumns.length];
    QueryIterator query = query();
    while (query.next()) {
      r.update(cursor, updateColumns, getUpdateValues(values), updateIndexes);
      count++;
    }
    return count;
  }

  public int insert() throws DatabaseException {
    int count = 0;
    QueryRecord r = queryRecords.values().iterator().next(); // Single.
    Object[] uValues = new Object[updateColumns.length];
    Object[] iValues = new Object[r.rio.table.columns.length];
    QueryIterator query = query();
    while (query.next()) {
      getUpdateValues(uValues);
      for (int i = 0; i < updateColumns.length; i++) {
        // Each value goes to the table slot given by its column's index. Slots of columns not
        // listed are never written and stay null for every row.
        iValues[updateColumns[i].index] = uValues[i];
      }
      r.insert(cursor, iValues, updateIndexes);
      count++;
    }
    return count;
  }

  public static final class Var {
    public Object value;
  }
}
