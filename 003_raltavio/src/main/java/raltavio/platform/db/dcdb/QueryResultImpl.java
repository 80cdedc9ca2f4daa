/*
 * Wraps an engine query result, reading each row into one reusable array sized to the statement's
 * select column count.
 */
package raltavio.platform.db.dcdb;

import dcdb.DatabaseException;
import dcdb.core.StatementContext;

import raltavio.platform.db.DBException;
import raltavio.platform.db.QueryResult;

public class QueryResultImpl implements QueryResult {
	private final dcdb.core.QueryResult r;
	private boolean readDone;
	private final Object[] row;

	public QueryResultImpl(StatementContext sc, dcdb.core.QueryResult r) {
		this.r = r;
		row = new Object[sc.getSelectColumnCount()];
	}

	@Override
	public void close() {
		r.close();
	}

	@Override
	public boolean next() throws DBException {
		try {
			return r.next();
		} catch (DatabaseException ex) {
			throw new DBException(ex);
		} finally {
			readDone = false;
		}
	}

	@Override
	public Object get(int columnIndex) throws DBException {
		if (!readDone) {
			try {
				r.read(row);
			} catch (DatabaseException ex) {
				throw new DBException(ex);
			}
		}
		return row[columnIndex];
	}

}
