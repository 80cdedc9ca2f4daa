/*
 * Adapts the dcdb engine to the Database interface over in-memory storage. createTable maps an
 * entity class to columns by reflecting over its declared fields and their JPA annotations. The
 * index methods parse column lists with optional ASC/DESC markers, and sessions wrap engine
 * sessions in SessionImpl. Engine DatabaseException is rethrown as DBException throughout.
 * enableManagement can publish the engine's management object as an MBean, which close unregisters
 * before closing the engine.
 */
package raltavio.platform.db.dcdb;

import dcdb.ColumnDef;
import dcdb.ColumnType;
import dcdb.DataType;
import dcdb.DatabaseException;
import dcdb.IndexColumnDef;
import dcdb.core.DatabaseMgmt;
import dcdb.core.mem.MemStorage;

import raltavio.platform.db.DBException;
import raltavio.platform.db.Database;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.persistence.Column;
import javax.persistence.Table;
import javax.persistence.Transient;

public class DatabaseImpl implements Database {
	private static final Logger logger = Logger.getLogger(DatabaseImpl.class.getName());

	/**
	 * Shared by all instances; each instance takes the next value as dbseq, so MBean names stay
	 * distinct, e.g. the second database created becomes dcdb-2.
	 */
	private static final AtomicInteger NAME_SEQ = new AtomicInteger(0);

	private final dcdb.core.Database db;
	private final int dbseq = NAME_SEQ.incrementAndGet();
	/**
	 * Set by enableManagement(true) once the name is built, even if registration then fails; close
	 * unregisters whenever it is non-null and only logs a failure.
	 */
	private ObjectName mgmtName;

	public DatabaseImpl() {
		db = new dcdb.core.Database(new MemStorage(8));
		db.setWarnOnUnclosedCursor(true);
	}

	public DatabaseMgmt getManagement() {
		return db.getMgmt();
	}

	@Override
	public SessionImpl newSession() {
		return new SessionImpl(db.newSession());
	}

	@Override
	public void close() {
		if (mgmtName != null) {
			try {
				ManagementFactory.getPlatformMBeanServer().unregisterMBean(mgmtName);
			} catch (Exception ex) {
				logger.warning(ex.toString());
			}
		}
		db.close();
	}

	private boolean isColumn(Field f) {
		if (Modifier.isTransient(f.getModifiers())) {
			return false;
		}
		if (Modifier.isStatic(f.getModifiers())) {
			return false;
		}
		if (f.isAnnotationPresent(Transient.class)) {
			return false;
		}
		return true;
	}

	@Override
	public void createTable(Class<?> entityClass) throws DBException {
		// The table name is the @Table name when present and non-empty, otherwise the simple class
		// name.
		String tableName;
		Table tbl = entityClass.getAnnotation(Table.class);
		if (tbl != null) {
			tableName = tbl.name();
			if (tableName.isEmpty()) {
				tableName = entityClass.getSimpleName();
			}
		} else {
			tableName = entityClass.getSimpleName();
		}
		List<ColumnDef> cdefs = new ArrayList<ColumnDef>();
		for (Field f : entityClass.getDeclaredFields()) {
			if (isColumn(f)) {
				String colName;
				boolean nullable;
				DataType dt;
				// 255 is the JPA @Column length default, so this value also flags a string field
				// with no explicit length.
				int length = 255;
				// Primitive int and long give non-null columns, their wrappers and Date give
				// nullable ones, and String gives a non-null VARCHAR; any other field type throws.
				if (int.class.equals(f.getType())) {
					dt = DataType.INTEGER;
					nullable = false;
				} else if (Integer.class.equals(f.getType())) {
					dt = DataType.INTEGER;
					nullable = true;
				} else if (long.class.equals(f.getType())) {
					dt = DataType.BIGINT;
					nullable = false;
				} else if (Long.class.equals(f.getType())) {
					dt = DataType.BIGINT;
					nullable = true;
				} else if (Date.class.equals(f.getType())) {
					dt = DataType.TIMESTAMP;
					nullable = true;
				} else if (String.class.equals(f.getType())) {
					dt = DataType.VARCHAR;
					nullable = false;
				} else {
					throw new IllegalArgumentException(entityClass.getName()
							+ "." + f.getName() + ": unsupported type "
							+ f.getType().getName());
				}
				// @Column overrides the name (when non-empty), nullable and length, so nullable
				// then comes only from the annotation, e.g. an int field with a bare @Column
				// becomes nullable.
				Column col = f.getAnnotation(Column.class);
				if (col == null) {
					colName = f.getName();
				} else {
					colName = col.name();
					if (colName.isEmpty()) {
						colName = f.getName();
					}
					nullable = col.nullable();
					length = col.length();
				}
				ColumnType colType;
				// Example: a String field with @Column(length = 40) yields VARCHAR(40); one with
				// no @Column, or with length 255, throws.
				if (dt == DataType.VARCHAR) {
					// strings must declare an explicit length
					if (length == 255) {
						throw new IllegalArgumentException(
								entityClass.getName() + "." + f.getName()
										+ ": no length");
					}
					colType = new ColumnType(dt, new int[] { length });
				} else {
					colType = new ColumnType(dt, new int[0]);
				}
				cdefs.add(new ColumnDef(colName, colType, nullable));
			}
		}
		try {
			db.createTable(tableName, cdefs.toArray(new ColumnDef[cdefs.size()]));
		} catch (DatabaseException ex) {
			throw new DBException(ex);
		}
	}

	/**
	 * Turns ("a", "DESC", "b") into a descending a followed by an ascending b. A direction word
	 * counts only right after a column name, so in ("a", "ASC", "ASC") the second ASC becomes a
	 * column named ASC. defs is sized for the worst case, then trimmed to the i entries filled.
	 */
	private IndexColumnDef[] getIndexColDefs(String... columns) {
		IndexColumnDef[] defs = new IndexColumnDef[columns.length];
		int i = 0;
		boolean dirOk = false;
		// a column name may be followed by ASC or DESC
		for (String col : columns) {
			if (dirOk) {
				if ("ASC".equals(col)) {
					dirOk = false;
					continue;
				} else if ("DESC".equals(col)) {
					dirOk = false;
					defs[i - 1] = IndexColumnDef.descending(defs[i - 1].getName());
					continue;
				}
			}
			defs[i++] = IndexColumnDef.ascending(col);
			dirOk = true;
		}
		return Arrays.copyOf(defs, i);
	}

	@Override
	public void createIndex(String name, String tableName,
			String... columns) throws DBException {
		try {
		// Non-unique index; createUniqueIndex differs only in passing true.
		db.createIndex(name, false, tableName, getIndexColDefs(columns));
		} catch (DatabaseException ex) {
			throw new DBException(ex);
		}
	}

	@Override
	public void createUniqueIndex(String name, String tableName,
			String... columns) throws DBException {
		try {
			db.createIndex(name, true, tableName, getIndexColDefs(columns));
			} catch (DatabaseException ex) {
				throw new DBException(ex);
			}
	}

	@Override
	public void createSequence(String sequenceName) throws DBException {
		try {
			db.createSequence(sequenceName);
			} catch (DatabaseException ex) {
				throw new DBException(ex);
			}
	}

	@Override
	public void enableManagement(boolean enable) {
		if (enable) {
			try {
				// Exposes the engine management object through the DatabaseMgmt interface;
				// failures are logged, not thrown, and passing false does nothing.
				StandardMBean mbean = new StandardMBean(db.getMgmt(), DatabaseMgmt.class, false);
				mgmtName = new ObjectName("raltavio.platform.db:type=Database,name=dcdb-" + dbseq);
				ManagementFactory.getPlatformMBeanServer().registerMBean(mbean, mgmtName);
			} catch (Exception ex) {
				logger.warning(ex.toString());
			}
		}
	}
}
