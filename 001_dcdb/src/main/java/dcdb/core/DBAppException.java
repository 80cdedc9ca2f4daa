package dcdb.core;

import dcdb.DatabaseException;

/**
 * <p/> Factory methods to create database exceptions with specific errors.
 * @see DatabaseException
 */
public class DBAppException {
	/**
	 * <p/> Construct "invalid parameters" exception when database engine encounters unsupported parameters in
	 * various object descriptors.
	 * @param msg error message describing invalid parameters
	 * @return database exception to be thrown
	 */
	public static DatabaseException invalidParameters(String msg) {
		// Methods return rather than throw, so callers write "throw DBAppException.x()" and the
		// compiler sees the control flow end there.
		return new DatabaseException("invalid parameters: " + msg);
	}

	/**
	 * <p/> Construct invalid value exception when database engine encounters unsupported value when processing
	 * statement.
	 * @param value invalid value
	 * @return database exception to be thrown
	 * @see #conversionError(DataTypeImpl, DataTypeImpl, Object)
	 */
	public static DatabaseException invalidValue(Object value) {
		// The value goes in through string concatenation, so null shows as "null".
		return new DatabaseException("invalid value [" + value + "]");
	}

	/**
	 * <p/> Construct conversion error exception when database engine encounters unsupported data type when assigning
	 * value to database column.
	 * @param from source data type
	 * @param to column data type
	 * @param value value to be converted
	 * @return database exception to be thrown
	 */
	public static DatabaseException conversionError(DataTypeImpl from, DataTypeImpl to, Object value) {
		// Both types use their toString, which prints parameters, for example "VARCHAR(10)" or
		// "INTEGER". The value is printed as is, and null shows as "null".
		return new DatabaseException("can not convert value " + value + " [" + from + "] to " + to);
	}

	/**
	 * <p/> Construct not null error exception when database engine encounters NULL value for not nullable column.
	 * @param table not null error table name
	 * @param column not null error column
	 * @return database exception to be thrown
	 */
	public static DatabaseException notNull(Table table, Column column) {
		// The message names the column with its table, as "table.column", read from the
		// package-visible name fields.
		return new DatabaseException("can not set NULL to " + table.name + "." + column.name);
	}

	/**
	 * <p/> Construct too large record error exception when database engine encounters too large record for table.
	 * @param table table with too large record
	 * @param column updated column
	 * @return database exception to be thrown
	 */
	public static DatabaseException tooLargeRecord(Table table, Column column) {
		// Only the column being written is named, not every column that makes up the record size.
		return new DatabaseException("too large record in " + table.name + " (update of column " + column.name +
				")");
	}

	/**
	 * <p/> Construct duplicate column name error when defining table with indistinct column names.
	 * @param name duplicate column name
	 * @return database exception to be thrown
	 */
	public static DatabaseException duplicateColumnName(String name) {
		// The name is printed as given; whether two names count as equal is decided by the caller.
		return new DatabaseException("column already defined (" + name + ")");
	}

	/**
	 * <p/> Construct duplicate object name for creation of database object that already exists in the database.
	 * @param name object name
	 * @return database exception to be thrown
	 */
	public static DatabaseException duplicateObjectName(String name) {
		// Used for any kind of database object, not only tables.
		return new DatabaseException("object already defined (" + name + ")");
	}

	/**
	 * <p/> Construct interrupted exception that indicates that interrupt signal has been sent to worker thread
	 * performing a database operation.
	 * @return database exception to be thrown
	 */
	public static DatabaseException interrupted() {
		// The message carries no detail about which operation was stopped.
		return new DatabaseException("operation interrupted");
	}

	/**
	 * <p/> Construct timeout exception that indicates that operation has been waiting for timeout period for some
	 * resource.
	 * @return database exception to be thrown
	 */
	public static DatabaseException timeout() {
		// Cursor.checkTimeout throws this once the wait time reaches the cursor's millisecond
		// timeout.
		return new DatabaseException("operation timed out");
	}

	/**
	 * <p/> Construct exception for error when a statement that is not an update statement is executed as an update.
	 * @return database exception to be thrown
	 */
	public static DatabaseException notUpdateStmt() {
		// Fixed message with no statement text, so callers that need context must add it
		// themselves.
		return new DatabaseException("statement is not an update statement");
	}

	/**
	 * <p/> Construct exception for error when a statement that is not a query statement is executed as a query.
	 * @return database exception to be thrown
	 */
	public static DatabaseException notQueryStmt() {
		return new DatabaseException("statement is not a query statement");
	}

	/**
	 * <p/> Construct exception for incomplete statement error.
	 * @return database exception to be thrown
	 */
	public static DatabaseException incompleteStatement() {
		return new DatabaseException("unexpected end of statement");
	}

	/**
	 * <p/> Construct exception for unexpected statement part error.
	 * @param part unexpected part of statement
	 * @return database exception to be thrown
	 */
	public static DatabaseException unexpectedStatementPart(String part) {
		// The part is quoted as given; null shows as 'null'.
		return new DatabaseException("unexpected '" + part + "'");
	}

	/**
	 * <p/> Construct exception for invalid SQL statement.
	 * @param reason exception message
	 * @return database exception to be thrown
	 */
	public static DatabaseException invalidStatement(String reason) {
		// The reason is appended after a fixed "invalid statement: " prefix.
		return new DatabaseException("invalid statement: " + reason);
	}

	/**
	 * <p/> Construct unknown table exception.
	 * @param tableName unknown table name
	 * @return exception to be thrown
	 */
	public static DatabaseException unknownTable(String tableName) {
		// The unknown name comes first, as "name: no such table"; the other "no such" factories
		// use the same form.
		return new DatabaseException(tableName + ": no such table");
	}

	/**
	 * <p/> Construct unknown table column exception.
	 * @param tableName table name
	 * @param columnName unknown column name
	 * @return exception to be thrown
	 */
	public static DatabaseException unknownColumn(String tableName, String columnName) {
		return new DatabaseException(tableName + "." + columnName + ": no such column");
	}

	/**
	 * <p/> Construct invalid name exception.
	 * @param name invalid object name
	 * @return exception to be thrown
	 */
	public static DatabaseException invalidName(String name) {
		return new DatabaseException(name + ": invalid name");
	}

	/**
	 * <p/> Construct unknown sequence exception.
	 * @param seqName unknown sequence name
	 * @return exception to be thrown
	 */
	public static DatabaseException unknownSequence(String seqName) {
		return new DatabaseException(seqName + ": no such sequence");
	}

	/**
	 * <p/> Construct exception for query parameter that is not set.
	 * @param paramName unset parameter name
	 * @return database exception to be thrown
	 */
	public static DatabaseException unsetParameter(String paramName) {
		// The parameter name is printed as passed, with no added prefix or marker.
		return new DatabaseException(paramName + ": query parameter not set");
	}

	/**
	 * <p/> Construct exception for operations with already closed cursor.
	 * @return database exception to be thrown
	 */
	public static DatabaseException cursorClosed() {
		// Cursor.getHistory throws this after close().
		return new DatabaseException("cursor is already closed");
	}

	/**
	 * <p/> Construct exception for uniqueness constraint violation.
	 * @param indexName index name
	 * @return database exception to be thrown
	 */
	public static DatabaseException notUniqueIndex(String indexName) {
		// Only the index name is reported, not the duplicate key value.
		return new DatabaseException("unique constraint violation in index " + indexName);
	}
}
