/*
 * Unit of work on a database: prepares statements, commits or rolls back, and reads or sets named
 * sequences.
 */
package raltavio.platform.db;

public interface Session {
	void close() throws DBException;
	Statement prepareStatement(String statement) throws DBException;
	void commit() throws DBException;
	void rollback() throws DBException;
	int nextSequence(String sequenceName) throws DBException;
	void setSequence(String sequenceName, int initialValue) throws DBException;
}
