/*
 * Contract for a database: define tables, indexes and sequences, open sessions for statements and
 * transactions, then shut it down.
 */
package raltavio.platform.db;

public interface Database {
	void createTable(Class<?> entityClass) throws DBException;
	void createIndex(String index, String tableName, String... cols) throws DBException;
	void createUniqueIndex(String name, String tableName, String... strings) throws DBException;
	void createSequence(String sequenceName) throws DBException;
	Session newSession() throws DBException;
	void close();
	void enableManagement(boolean b);
}
