/*
 * Wraps one table record for a query, caching decoded column values and keeping the transaction's
 * index key sets in step when the record is inserted, updated or deleted. Column reads go through
 * get, which decodes lazily through RecordIO and caches one value per column, so setRecord must be
 * called before get. The update, insert and delete methods follow the same order: check unique
 * indexes, write through the RecordHandle, then record key changes for the handle id in the
 * cursor's transaction.
 */
package dcdb.core;

import dcdb.DatabaseException;

import java.util.Arrays;
import java.util.Collection;

public class QueryRecord {
   /**
    * Stored in the cache for a column whose value read as null, so a null slot still means "not
    * read yet" and null values are not decoded again.
    */
   private final static Object NULL = new Object();
   final RecordIO rio;
   private final Object values[];
   private RecordHandle handle;
   private Object record;

   
   QueryRecord(RecordIO rio) {
      this.rio = rio;
      // One cache slot per table column, addressed by Column.index.
      values = new Object[rio.table.columns.length];
   }
   
   /**
    * Clears the cache in all cases; the handle is replaced only for a non-null record, so a null
    * record keeps the previous handle and returns false.
    */
   public boolean setRecord(RecordHandle handle, Object record) {
      this.record = record;
      Arrays.fill(values, null);
      if (record != null) {
         this.handle = handle;
         return true;
      }
      return false;
   }
   
   public RecordHandle getRecordHandle() {
      return handle;
   }
   
   /**
    * On the first call for a column the value is decoded from the record and cached, or NULL is
    * cached for null; later calls return the cached value, mapping NULL back to null.
    */
   public Object get(Column column) {
      final Object v = values[column.index];
      if (v == null) {
         final Object v2 = rio.read(record, column);
         values[column.index] = v2 == null ? NULL : v2;
         return v2;
      }
      if (v == NULL) {
         return null;
      }
      return v;
   }
   
   /**
    * Walks the index storage from the given record rather than the cache, so it works on the old
    * record that write returns. Each column but the last picks a sub-index and the last picks the
    * key; for an index on (a, b), a selects a sub-index and b selects its key. A null in any
    * indexed column returns null, meaning the record has no entry in that index.
    */
   private Storage.IndexKey findIndexKey(Index i, Object record) {
      Storage.Index si = i.storage;
      int ci = 0;
      while (ci < i.columns.length - 1) {
         final Object cv = rio.read(record, i.columns[ci++]);
         if (cv == null) {
            return null;
         }
         si = si.findIndex(cv);            
         if (si == null) {
            // indexes should always exist
            throw new IllegalStateException("index key for record does not exist");
         }
      }
      final Object cv = rio.read(record, i.columns[ci]);
      if (cv == null) {
         return null;
      }
      final Storage.IndexKey ik = si.findKey(cv);
      if (ik == null) {
         // indexes should always exist
         throw new IllegalStateException("index key for record does not exist");
      }
      return ik;
   }
   
   /**
    * Returns the value a column will have after the update: its new value if the column is listed
    * (matched by identity), otherwise the current cached value.
    */
   private Object getModified(Column column, Column modifiedColumns[], Object modifiedValues[]) {
      for (int i = 0; i < modifiedColumns.length; i++) {
         if (column == modifiedColumns[i]) {
            return modifiedValues[i];
         }
      }
      return get(column);
   }
   
   /**
    * Same walk as findIndexKey, but over the values after the update and with getIndex/getKey, so
    * uniqueness can be checked before anything is written.
    */
   private Storage.IndexKey getIndexKey(Index i, Column modifiedColumns[], Object modifiedValues[]) {
      Storage.Index si = i.storage;
      int ci = 0;
      while (ci < i.columns.length - 1) {
         final Object cv = getModified(i.columns[ci++], modifiedColumns, modifiedValues);
         if (cv == null) {
            return null;
         }
         si = si.getIndex(cv);            
         if (si == null) {
            // indexes should always exist
            throw new IllegalStateException("index key for record does not exist");
         }
      }
      final Object cv = getModified(i.columns[ci], modifiedColumns, modifiedValues);
      if (cv == null) {
         return null;
      }
      final Storage.IndexKey ik = si.getKey(cv);
      if (ik == null) {
         // indexes should always exist
         throw new IllegalStateException("index key for record does not exist");
      }
      return ik;
   }
   
   /**
    * Key for the current cached values; returns null when any indexed column is null.
    */
   private Storage.IndexKey getIndexKey(Index i) {
      Storage.Index si = i.storage;
      int ci = 0;
      while (ci < i.columns.length - 1) {
         final Object cv = get(i.columns[ci++]);
         if (cv == null) {
            return null;
         }
         si = si.getIndex(cv);            
      }
      final Object cv = get(i.columns[ci]);
      if (cv == null) {
         return null;
      }
      return si.getKey(cv);
   }
   
   /**
    * Applies the modified columns to the record data passed in by RecordHandle.write.
    */
   private final class RecordWriter implements RecordHandle.Writer {
      private final Column columns[];
      private final Object values[];
      
      RecordWriter(Column columns[], Object values[]) {
         this.columns = columns;
         this.values = values;
      }

      @Override
      public Object write(Object record) throws DatabaseException {
         // RecordIO.write changes the array in place, so copying first leaves the old data, which
         // write returns, unchanged for findIndexKey in update.
         record = rio.fastcopy(record);
         for (int i = 0; i < columns.length; i++) {
            record = rio.write(record, columns[i], values[i]);
         }
         // Resets the cache and swaps in the new record, so the getIndexKey calls after the write
         // in update see the new values.
         Arrays.fill(QueryRecord.this.values, null);
         return QueryRecord.this.record = record;
      }
   }
   
   public void update(Cursor cursor, Column columns[], Object values[], Collection<IndexIO> updateIndexes) throws DatabaseException {
      final HandleMap handles = cursor.transaction.session.database.handles;
      for (IndexIO iio : updateIndexes) {
         if (iio.index.unique) {
            final Storage.IndexKey oik = getIndexKey(iio.index);
            final Storage.IndexKey nik = getIndexKey(iio.index, columns, values);
            // A key the update leaves unchanged belongs to this record, so it is checked only when
            // it differs from the old key.
            if (nik != null && !nik.equals(oik)) {
               if (!iio.isEmpty(handles.get(nik), cursor)) {
                  throw DBAppException.notUniqueIndex(iio.index.name);
               }
            }
         }
      }
      Object oldRecord = handle.write(cursor, new RecordWriter(columns, values));
      for (IndexIO iio : updateIndexes) {
         // The old key comes from the data before the write and the new key from the refreshed
         // cache; the handle id moves between key sets only when the two differ, and a null key on
         // either side adds or removes nothing.
         final Storage.IndexKey oik = findIndexKey(iio.index, oldRecord);
         final Storage.IndexKey nik = getIndexKey(iio.index);
         if (oik != null && !oik.equals(nik)) {
            cursor.transaction.getKeyChanges(handles.get(oik), true).remove(handle.getId());
         }
         if (nik != null && !nik.equals(oik)) {
            cursor.transaction.getKeyChanges(handles.get(nik), true).add(handle.getId());
         }
      }
   }
   
   public void insert(Cursor cursor, Object values[], Collection<IndexIO> updateIndexes) throws DatabaseException {
      record = rio.newRecord(values);
      final HandleMap handles = cursor.transaction.session.database.handles;
      // The handle must exist before the key sets below can record its id.
      handle = handles.get(rio.table.storage.newRecord(cursor.transaction.stx));
      for (IndexIO iio : updateIndexes) {
         if (iio.index.unique) {
            final Storage.IndexKey ik = getIndexKey(iio.index);
            if (ik != null && !iio.isEmpty(handles.get(ik), cursor)) {
               throw DBAppException.notUniqueIndex(iio.index.name);
            }
         }
      }
      // Runs only after every unique index has passed, so a duplicate throws before the record is
      // inserted.
      handle.insert(cursor, record);
      for (IndexIO iio : updateIndexes) {
         final Storage.IndexKey ik = getIndexKey(iio.index);
         if (ik != null) {
            cursor.transaction.getKeyChanges(handles.get(ik), true).add(handle.getId());
         }
      }
   }
   
   public void delete(Cursor cursor) throws DatabaseException {
      final HandleMap handles = cursor.transaction.session.database.handles;
      // Covers every index of the table, not a subset; keys come from the cached values, which
      // handle.delete does not change.
      for (Index i : rio.table.indexes.values()) {
         final Storage.IndexKey ik = getIndexKey(i);
         if (ik != null) {
            cursor.transaction.getKeyChanges(handles.get(ik), true).remove(handle.getId());
         }
      }
      handle.delete(cursor);
   }
}
