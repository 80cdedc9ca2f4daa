/*
 * Encodes table records as byte arrays and reads and writes single column values in them.
 * Fixed-size columns occupy size bytes at recordOffset. A variable-size column holds a two-byte
 * big-endian offset there, pointing to a two-byte length plus data appended after the fixed part,
 * and offset 0 means no data. Null flags are bits selected by nullOffset and nullMask. A write may
 * return a new, larger array, so callers must keep the returned record.
 */
package dcdb.core;

import dcdb.DatabaseException;

import java.util.Arrays;

public class RecordIO {
   final Table table;
   /**
    * Scratch pointer reused by getDataPtr, so each result holds only until the next call.
    */
   private final DataTypeImpl.BufPtr ptr = new DataTypeImpl.BufPtr();
   
   RecordIO(Table table) {
      this.table = table;
   }
   
   /**
    * The fixed part ends where the last column ends; a last column at offset 10 with size 2 gives
    * a 12-byte array, and variable data is appended by the writes. The values array is read by
    * column position.
    */
   public Object newRecord(Object[] values) throws DatabaseException {
      final Column lastCol = table.columns[table.columns.length - 1];
      Object r = new byte[lastCol.recordOffset + lastCol.size];
      for (int i = 0; i < table.columns.length; i++) {
         r = write(r, table.columns[i], values[i]);
      }
      return r;
   }
   
   /**
    * Variable data lives in the same array, so a plain byte copy keeps every offset valid.
    */
   public Object fastcopy(Object recordObj) {
      final byte[] record = (byte[]) recordObj;
      return Arrays.copyOf(record, record.length);
   }
   
   public Object copy(Object recordObj) throws DatabaseException {
      final byte[] record = (byte[]) recordObj;
      return copyAndChange(record, null, null, 0, 0);
   }
   
   /**
    * Rebuilds the record from its fixed part, appending each variable column's data again in
    * varSizeColumns order so bytes no longer referenced are dropped; changeColumn gets newData
    * instead of its old bytes, and null columns get offset 0.
    */
   private byte[] copyAndChange(byte[] record, Column changeColumn, byte[] newData, int dataOffset, int dataLength) throws DatabaseException {
      final Column lastCol = table.columns[table.columns.length - 1];
      byte[] r = new byte[lastCol.recordOffset + lastCol.size];
      // Only the fixed part is copied; the variable-column pointers copied here are rewritten in
      // the loop.
      System.arraycopy(record, 0, r, 0, r.length);
      for (Column c : table.varSizeColumns) {
         if (c == changeColumn) {
            r = copyTo(r, c, newData, dataOffset, dataLength);
         } else if (c.nullable && isNull(record, c)) {
            if (c.nullable && isNull(record, c)) {
               r[c.recordOffset] = 0;
               r[c.recordOffset + 1] = 0;
            }
         } else {
            final DataTypeImpl.BufPtr ptr = getDataPtr(record, c);
            r = copyTo(r, c, record, ptr.offset, ptr.length);
         }
      }
      return r;
   }
   
   private boolean isNull(byte[] record, Column column) {
      return (record[column.nullOffset] & column.nullMask) != 0;
   }
   
   private void setNull(byte[] record, Column column, boolean nul) {
      if (nul) {
         record[column.nullOffset] |= column.nullMask;
      }
      else {
         record[column.nullOffset] &= ~column.nullMask;
      }
   }

   /**
    * Sets the offset and length of the column in this.ptr and returns it.
    * 
    * @param record
    * @param column
    * @return the data ptr {offset, length}
    */
   private DataTypeImpl.BufPtr getDataPtr(byte[] record, Column column) {
      if (column.variableSize) {
         // Bytes 0x01 and 0x2C give offset 300, so the length is read from bytes 300 and 301 and
         // the data starts at 302.
         final int off = ((record[column.recordOffset] & 0xff) << 8) | (record[column.recordOffset + 1] & 0xff);
         if (off == 0) {
            ptr.length = ptr.offset = 0;
         } else {
            ptr.length = ((record[off] & 0xff) << 8) | (record[off + 1] & 0xff);
            ptr.offset = off + 2;
         }
      } else {
         ptr.offset = column.recordOffset;
         ptr.length = column.size;
      }      
      return ptr;
   }

   public Object read(Object recordObj, Column column) {
      final byte[] record = (byte[]) recordObj;
      // The null flag is consulted only for nullable columns.
      if (column.nullable && isNull(record, column)) {
         return null;
      }
      return column.dataType.read(record, getDataPtr(record, column));
   }
  
   public Object write(Object recordObj, Column column, Object value) throws DatabaseException {
      byte[] record = (byte[]) recordObj;
      {
         if (!column.nullable && value == null) {
            throw DBAppException.notNull(table, column);
         }
         final DataTypeImpl.BufPtr ptr = getDataPtr(record, column);
         if (value == null) {
            setNull(record, column, true);
            if (column.variableSize && ptr.length > 0) {
                // todo: clear old
            }
         } else if (value != null) {
            column.dataType.validate(value);
            if (column.nullable)
               setNull(record, column, false);
            // A non-null result is stored as this column's variable data below; a null result
            // leaves nothing more to store.
            final byte[] valueBuf = column.dataType.write(value, record, ptr.offset, ptr.length);
            if (valueBuf != null) {
               // Data strictly shorter than the current slot is written in place with a new length
               // prefix; with a slot of 10, 6 bytes stay in place and 10 or 12 bytes go through
               // copyAndChange, which appends them.
               if (valueBuf.length < ptr.length) {
                  System.arraycopy(valueBuf, 0, record, ptr.offset, valueBuf.length);
                  record[ptr.offset - 2] = (byte) (valueBuf.length >> 8);
                  record[ptr.offset - 1] = (byte) (valueBuf.length & 255);
               } else {
                  // todo: clear old
                  record = copyAndChange(record, column, valueBuf, 0, valueBuf.length);
               }
            }
         }
      }
      return record;
   }
   
   /**
    * Appends a two-byte length plus the data at the end of the record and points the column at it.
    * The start offset must fit in the two-byte pointer, so a record already longer than 0xffff
    * bytes throws. An empty source stores pointer 0 and appends nothing.
    */
   private byte[] copyTo(byte[] record, Column column, byte[] from, int fromOffset, int fromLen) throws DatabaseException {
      if (fromLen > 0) {
         final int trgOff = record.length;
         if (trgOff > 0xffff) {
            throw DBAppException.tooLargeRecord(table, column);
         }
         record = Arrays.copyOf(record, record.length + 2 + fromLen);
         System.arraycopy(from, fromOffset, record, trgOff + 2, fromLen);
         record[column.recordOffset] = (byte) (trgOff >> 8);
         record[column.recordOffset + 1] = (byte) (trgOff & 255);
         record[trgOff] = (byte) (fromLen >> 8);
         record[trgOff + 1] = (byte) (fromLen & 255);
      } else {
         record[column.recordOffset] = 0;
         record[column.recordOffset + 1] = 0;
      }
      return record;
   }
}
