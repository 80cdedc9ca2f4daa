/*
 * Process-wide singleton whose newDatabase builds a new DatabaseImpl, with its own storage, on
 * every call.
 */
package raltavio.platform.db;

import raltavio.platform.db.dcdb.DatabaseImpl;

public class DatabaseManager {
	private static final DatabaseManager INSTANCE = new DatabaseManager();

	public static DatabaseManager getInstance() {
		return INSTANCE;
	}

	private DatabaseManager() {
	}

	public Database newDatabase() {
		return new DatabaseImpl();
	}
}
