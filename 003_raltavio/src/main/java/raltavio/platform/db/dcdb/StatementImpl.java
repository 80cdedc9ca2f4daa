/*
 * Forwards parameter binding and execution to an engine statement context, wrapping engine
 * failures in DBException.
 */
package raltavio.platform.db.dcdb;

import dcdb.DatabaseException;
import dcdb.core.StatementContext;

import raltavio.platform.db.DBException;
import raltavio.platform.db.Statement;

public class StatementImpl implements Statement {
	private final StatementContext sc;

	public StatementImpl(StatementContext sc) {
		this.sc = sc;
	}

	@Override
	public void setParameter(int i, Object value) {
		sc.setParameter(i, value);
	}

	@Override
	public int executeUpdate() throws DBException {
		try {
			return sc.executeUpdate();
		} catch (DatabaseException ex) {
			throw new DBException(ex);
		}
	}

	@Override
	public QueryResultImpl executeQuery() throws DBException {
		try {
			return new QueryResultImpl(sc, sc.executeQuery());
		} catch (DatabaseException ex) {
			throw new DBException(ex);
		}
	}

}
