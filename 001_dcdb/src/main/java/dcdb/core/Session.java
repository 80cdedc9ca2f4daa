package dcdb.core;

import dcdb.DatabaseException;

/**
 * A session holds at most one open transaction. getCursor creates it lazily, and commit or
 * rollback ends it.
 */
public class Session {
   final Database database;
   private Transaction transaction;
   private boolean warnOnUnclosedCursor;
   private long timeout;
   
   public Session(Database database) {
      this.database = database;
      warnOnUnclosedCursor = database.getWarnOnUnclosedCursor();
   }
   
   /**
    * Ends the current transaction with committing all changes.
    * 
    * @throws dcdb.DatabaseException 
    */
   public void commit() throws DatabaseException {
      if (transaction != null) {
         try {
            transaction.commit();
         } finally {
            transaction = null;
         }
      }
   }
   
   /**
    * Ends the current transaction with dropping all changes.
    * 
    * @throws dcdb.DatabaseException 
    */
   public void rollback() throws DatabaseException {
      if (transaction != null) {
         try {
            transaction.rollback();
         } finally {
            transaction = null;
         }
      }
   }
   
   /**
    * Closes the session by rolling back the current transaction. 
    * 
    * @throws dcdb.DatabaseException 
    */
   public void close() throws DatabaseException {
      // Uncommitted changes are discarded.
      rollback();
   }

   /**
    * Creates a new cursor on this session. If there is no open transaction, 
    * the session creates a new one, which can be committed, etc using the 
    * session.
    * 
    * @return the new cursor
    */
   public Cursor getCursor() {
      if (transaction == null) {
         transaction = new Transaction(this);
         // The timeout is copied at creation, so setTimeout affects only the next transaction.
         transaction.setTimeout(timeout);
      }
      // Each cursor is tied to the database history current when it is created.
      return new Cursor(transaction, database.getCurrentHistory());
   }
   
   public StatementContext prepareStatement(String sql) throws DatabaseException {
      return new StatementContext(database.getStatement(sql), this);
   }

   public Database getDatabase() {
      return database;
   }

   public boolean getWarnOnUnclosedCursor() {
      return warnOnUnclosedCursor;
   }

   public void setWarnOnUnclosedCursor(boolean warnOnUnclosedCursor) {
      this.warnOnUnclosedCursor = warnOnUnclosedCursor;
   }

   public long getTimeout() {
      return timeout;
   }

   public void setTimeout(long timeout) {
      this.timeout = timeout;
   }
}
