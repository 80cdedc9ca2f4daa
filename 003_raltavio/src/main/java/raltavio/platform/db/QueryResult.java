/*
 * Cursor over query rows: advance with next, read columns, then close.
 */
package raltavio.platform.db;

public interface QueryResult {
	boolean next() throws DBException;
	Object get(int columnIndex) throws DBException;
	void close() throws DBException;
}
