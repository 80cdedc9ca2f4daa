package dcdb.core;

import dcdb.DatabaseException;

import java.lang.ref.WeakReference;

public class RecordHandle implements History.Entry, Comparable<RecordHandle> {
   
   /**
    * Doubly linked list from oldest to youngest. data is the record as it was before a
    * transaction's first write.
    */
   private static final class HistoryEntry {
      private final History history;
      private final Object data;
      private volatile HistoryEntry older;
      private volatile HistoryEntry younger;

      HistoryEntry(History history, Object data) {
         this.history = history;
         this.data = data;
      }      
   }
   
   /**
    * The transaction is held weakly. currentData is the uncommitted data, and storageWriter stays
    * null until the first write.
    */
   private static final class Update {
      final WeakReference<Transaction> transaction;
      Object currentData;
      Storage.Writer storageWriter;
      
      Update(Transaction transaction, Object currentData) {
         this.transaction = new WeakReference<>(transaction);
         this.currentData = currentData;
      }
   }
   
   private final Object owner;
   private final Storage.Reader dataSource;
   private volatile Update update;
   private volatile HistoryEntry oldest;
   private volatile HistoryEntry youngest;

   public RecordHandle(Object owner, Storage.Reader dataSource) {
      this.owner = owner;
      this.dataSource = dataSource;
   }
   
   public long getId() {
      return dataSource.getId();
   }
   
   @Override
   public int compareTo(RecordHandle other) {
      final long d = dataSource.getId() - other.dataSource.getId();
      if (d < 0) {
         return -1;
      }
      if (d > 0) {
         return 1;
      }
      return 0;
   }
   
   /**
    * Fast path without synchronization when this transaction already holds the lock. Otherwise it
    * waits until the holder releases, rechecking the timeout on each wake. locked is reported once
    * per acquisition.
    */
   private Update lock(Cursor cursor) throws DatabaseException {
      final Transaction transaction = cursor.transaction;
      {
         final Update update = this.update;
         if (update != null && update.transaction.get() == transaction) {
            return update;
         }
      }
      synchronized(this) {
         if (update != null) {
            try {
               cursor.setWaitRecord(this);
               long waitTime = cursor.getTimeout();
               while (update != null) {
                  try {
                     wait(waitTime);
                  } catch (InterruptedException ex) {
                     throw DBAppException.interrupted();
                  }
                  waitTime = cursor.checkTimeout();
               }
            } finally {
               // Cleared on every exit, including timeout and interrupt.
               cursor.setWaitRecord(null);
            }
         }
         update = new Update(transaction, dataSource.read());
      }
      transaction.locked(this);
      return update;
   }
   
   private void unlock() {
      synchronized(this) {
         update = null;
         // notify wakes one waiter. Every waiter rechecks update in its loop.
         notify();
      }
   }
   
   /**
    * Called by the oldest entry's history. It drops that entry and registers the next one with its
    * own history. The double check under the lock guards against write linking a new youngest
    * concurrently.
    */
   @Override
   public void forget(History history) {
      assert oldest.history == history : "forgetting unexpected history";
      if (oldest == youngest) {
         synchronized(this) {
            if (oldest == youngest) {
               youngest = null;
               oldest = null;
            }
         }
      }
      if (oldest != null) {
         oldest = oldest.younger;
         oldest.older = null;
         oldest.history.remember(this);
      }
   }

   /**
    * Walks from youngest to older and stops at the first entry before the cursor's history. It
    * returns the oldest entry not before it, whose data is the record as it was before the first
    * change the cursor must not see.
    */
   public HistoryEntry getNextHistory(History history) {
      HistoryEntry rv = null;
      for (HistoryEntry he = youngest; he != null && !he.history.before(history); he = he.older) {
         rv = he;
      }
      return rv;
   }

   /**
    * Locks the record for the cursor's transaction and returns its current data.
    * If data is null, the record is not visible in its current state.
    * 
    * @param cursor
    * @return the record data
    */
   public Object readForUpdate(Cursor cursor) throws DatabaseException {
      return lock(cursor).currentData;
   }
   
   /**
    * Reads the correct data from the storage for the specified cursor. The correct data is 
    * the transaction updated data, if it is updated on this transaction,
    * the matching data in history, if the cursor is pointing to history, or 
    * the current data from main record. If not visible, returns null.
    * 
    * @param cursor
    * @return the visible record data, or null
    * @throws DatabaseException 
    */
   public Object read(Cursor cursor) throws DatabaseException {
      final Update update = this.update;
      final Transaction utx;
      if (update != null) {
         utx = update.transaction.get();
      } else {
         utx = null;
      }
      // The locking transaction sees its own uncommitted data.
      if (utx == cursor.transaction) {
         return update.currentData;
      }
      final Object currentData;
      if (update != null) {
         currentData = update.currentData;
      } else {
         currentData = dataSource.read();
      }
      // History, when an entry applies, takes precedence over current data.
      final HistoryEntry he = getNextHistory(cursor.getHistory());
      if (he != null) {
         return he.data;
      }
      return currentData;
   }
   
   /**
    * Inserts newData into the table. 
    * 
    * @param cursor 
    * @param newData 
    */
   public void insert(Cursor cursor, Object newData) throws DatabaseException {
      write(cursor, new NewWriter(newData));
   }
   
   /**
    * Writes DeleteWriter.INSTANCE to the table.
    * 
    * @param cursor
    * @return the old record data
    * @throws DatabaseException 
    */
   public Object delete(Cursor cursor) throws DatabaseException {
      return write(cursor, DeleteWriter.INSTANCE);
   }
   
   /**
    * Applies the writer to the current data of this record.
    * 
    * @param cursor the cursor in the database/tx
    * @param writer the writer
    * @return the old record data
    * @throws DatabaseException 
    */
   public Object write(Cursor cursor, Writer writer) throws DatabaseException {
      final Update update = lock(cursor);
      // Only the transaction's first write pushes the pre-write data to history and opens a
      // storage writer. Later writes keep that entry, so history holds the data from before the
      // transaction.
      if (update.storageWriter == null) {
         final HistoryEntry he = new HistoryEntry(cursor.transaction.session.database.getCurrentHistory(), update.currentData);
         synchronized (this) {
            he.older = youngest;
            if (he.older != null) {
               he.older.younger = he;
            }
            youngest = he;
         }
         // The first entry registers with its history so it can later be forgotten.
         if (oldest == null) {
            oldest = youngest;
            oldest.history.remember(this);
         }
         update.storageWriter = dataSource.getWriter(cursor.transaction.stx);
      }
      final Object oldData = update.currentData;
      update.currentData = writer.write(update.currentData);
      // Every write is passed to storage, not only the first.
      update.storageWriter.write(update.currentData);
      return oldData;
   }

   /**
    * Only releases the lock. The history entry stays until its history forgets it.
    */
   public void rollback(Transaction transaction) {
      assert transaction == update.transaction.get() : "unexpected tx";
      unlock();
   }
   
   public void committed(Transaction transaction) {
      assert transaction == update.transaction.get() : "unexpected tx";
      unlock();
   }   
   
   /**
    * Describes a change to the record storage
    */
   public interface Writer {
      Object write(Object oldValue) throws DatabaseException;
   }
   
   public static class NewWriter implements Writer {
      private final Object newValue;
      
      public NewWriter(Object newValue) {
         this.newValue = newValue;
      }

      @Override
      public Object write(Object oldValue) {
         return newValue;
      }
   }
   
   /**
    * Writes null data, which read and readForUpdate report as a record that is not visible.
    */
   public static final class DeleteWriter implements Writer {
      static final DeleteWriter INSTANCE = new DeleteWriter();
      
      @Override
      public Object write(Object oldValue) {
         return null;
      }
   }
}
