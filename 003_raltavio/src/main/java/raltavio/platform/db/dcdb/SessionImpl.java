/*
 * Wraps an engine session and turns its DatabaseException into DBException. Sequence calls go to
 * the session's database rather than to the session itself.
 */
package raltavio.platform.db.dcdb;

import dcdb.DatabaseException;
import dcdb.core.StatementContext;

import raltavio.platform.db.DBException;
import raltavio.platform.db.Session;

public class SessionImpl implements Session {
	private final dcdb.core.Session s;

	SessionImpl(dcdb.core.Session s) {
		this.s = s;
	}

	@Override
	public void close() throws DBException {
		rollback();
	}

	@Override
	public void commit() throws DBException {
		try {
			s.commit();
		} catch (DatabaseException ex) {
			throw new DBException(ex);
		}
	}

	@Override
	public void rollback() throws DBException {
		try {
			s.rollback();
		} catch (DatabaseException ex) {
			throw new DBException(ex);
		}
	}

	@Override
	public StatementImpl prepareStatement(String statement) throws DBException {
		StatementContext sc;
		try {
			sc = s.prepareStatement(statement);
		} catch (DatabaseException ex) {
			throw new DBException(ex);
		}
		return new StatementImpl(sc);
	}

	@Override
	public int nextSequence(String sequenceName) throws DBException {
		// The cast converts the engine's sequence value to the int the interface returns.
		try {
			return (int) s.getDatabase().readSequence(sequenceName);
		} catch (DatabaseException ex) {
			throw new DBException(ex);
		}
	}

	@Override
	public void setSequence(String sequenceName, int value) throws DBException {
		try {
			s.getDatabase().setSequence(sequenceName, value);
		} catch (DatabaseException ex) {
			throw new DBException(ex);
		}
	}
}
