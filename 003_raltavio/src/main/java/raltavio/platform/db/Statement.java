/*
 * Prepared statement: bind parameters by index, then run an update or query.
 */
package raltavio.platform.db;

public interface Statement {
	void setParameter(int i, Object value) throws DBException;
	int executeUpdate() throws DBException;
	QueryResult executeQuery() throws DBException;
}
