package dcdb.core;

import dcdb.DataType;
import dcdb.DatabaseException;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Comparator;

/**
 * <p/> Table column data type definition.
 */
public abstract class DataTypeImpl implements Comparator<Object> {
	/**
	 * <p/> Simple helper class for data read operation that holds position and length of data in the buffer.
	 */
	static final class BufPtr {
		/** Buffer data offset. */
		int offset;

		/** Buffer data length. */
		int length;
	}

	/** UTF-8 encoder/decoder. */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * <p/> Get data type size in bytes.
	 * @return data type size in bytes
	 * @see #variableSized()
	 */
	public abstract int size();

	/**
	 * <p/> Check if data of this type have variable size.
	 * @return <code>true</code> if data type is variable sized
	 */
	public boolean variableSized() {
		// Fixed-size by default. Only the character types override this.
		return false;
	}

	/**
	 * <p/> Validate type binding.
	 * @param value bound value
	 * @throws DatabaseException on invalid value
	 */
	public abstract void validate(Object value) throws DatabaseException;

	/**
	 * <p/> Convert value to this data type. Source data type is used for error reporting.
	 * @param value value to convert
	 * @param valueType source data type
	 * @return converted value
	 * @throws DatabaseException on invalid value
	 */
	public abstract Object convert(Object value, DataTypeImpl valueType) throws DatabaseException;

	/**
	 * <p/> Read object of this type from database block. Pointer provides offset in the buffer where object data start
	 * and length of data.
	 * @param buf buffer object data from
	 * @param ptr buffer pointer
	 * @return object read from the buffer
	 */
	public abstract Object read(byte[] buf, BufPtr ptr);

	/**
	 * <p/> Comparator for this data type contract.
	 * @param a object data type instance
	 * @param b object data type instance
	 * @return comparison result
	 */
	@Override
	public abstract int compare(Object a, Object b);

	/**
	 * <p/> Check if this data type is compatible with another data type. This test is intended for types that are
	 * containing some information in their specification like maximum value length.
	 * @param other other data type object
	 * @return <code>true</code> if types are compatible
	 */
	public boolean isCompatible(DataTypeImpl other) {
		// Identity comparison works for the fixed-size types because their factories always return
		// the singleton.
		return other == this;
	}

	/**
	 * <p/> Helper method that does comparison of two objects. <code>null</code> values sort before other values.
	 * @param a object data type instance
	 * @param b object data type instance
	 * @return comparison result
	 */
	private static <T extends Comparable<T>> int doCompare(T a, T b) {
		// Nulls sort first: (null, 5) gives -1, (5, null) gives 1, and (null, null) gives 0.
		if (a == null) {
			if (b == null) {
				return 0;
			} else {
				return -1;
			}
		} else if (b == null) {
			return 1;
		}
		return a.compareTo(b);
	}

	/**
	 * <p/> Reverse comparator wrapper. This class creates reverse comparator for an existing comparator with reversed
	 * sort order.
	 */
	private static final class ReverseCmp implements Comparator<Object> {
		private final Comparator<Object> cmp;

		ReverseCmp(Comparator<Object> cmp) { this.cmp = cmp; }

		@Override
		public int compare(Object a, Object b) { return cmp.compare(b, a); }
	}

	/**
	 * <p/> Factory method to get reverse comparator for this data type.
	 * @return reverse comparator for this data type
	 */
	public Comparator<Object> getReverseComparator() {
		// Returns a new wrapper on each call.
		return new ReverseCmp(this);
	}

	/**
	 * <p/> Write object of this type to the buffer at offset.
	 * @param value value to write to buffer
	 * @param buf output buffer
	 * @param offset offset in output buffer
	 * @param length data length
	 * @return returns replacement buffer or <code>null</code> to use supplied one (override for variable sized data
	 * types)
	 */
	public abstract byte[] write(Object value, byte[] buf, int offset, int length);

	/**
	 * <p/> Convert value to string.
	 * @param value value to convert to string
	 * @return value converted to string
	 */
	public String toString(Object value) {
		// A null value throws a NullPointerException here.
		return value.toString();
	}

	/**
	 * <p/> Integer type implementation.
	 */
	public static class Int extends DataTypeImpl {
		/** Singleton instance. */
		public static final DataTypeImpl.Int INSTANCE = new DataTypeImpl.Int();

		@Override
		public int size() {
			return 4;
		}

		@Override
		public void validate(Object value) {
		}

		@Override
		public Object convert(Object value, DataTypeImpl valueType) throws DatabaseException {
			if (value instanceof Number) {
				// Narrows with intValue(), so 3000000000L becomes -1294967296 and 2.9 becomes 2.
				return ((Number)value).intValue();
			} else if (value instanceof String) {
				try {
					return Integer.parseInt((String)value);
				} catch (NumberFormatException ex) {
					throw DBAppException.conversionError(valueType, this, value);
				}
			} else {
				throw DBAppException.conversionError(valueType, this, value);
			}
		}

		@Override
		public Integer read(byte[] buf, BufPtr ptr) {
			assert ptr.length == 4 : "wrong length";
			// Big-endian. The "& 255" stops sign extension: bytes 00 00 01 02 give 258, and FF FF
			// FF FF gives -1.
			return (buf[ptr.offset] & 255) << 24 | (buf[ptr.offset + 1] & 255) << 16 | (buf[ptr.offset + 2] & 255) <<
					8 | (buf[ptr.offset + 3] & 255);
		}

		@Override
		public byte[] write(Object value, byte[] buf, int offset, int length) {
			assert length == 4 : "wrong length";
			int v = (Integer)value;
			// Most significant byte first, which is the order read() expects.
			buf[offset] = (byte)((v >> 24) & 0xFF);
			buf[offset + 1] = (byte)((v >> 16) & 0xFF);
			buf[offset + 2] = (byte)((v >> 8) & 0xFF);
			buf[offset + 3] = (byte)(v & 0xFF);
			return null;
		}

		@Override
		public String toString() {
			return DataType.INTEGER.name();
		}

		@Override
		public int compare(Object a, Object b) {
			return doCompare((Integer)a, (Integer)b);
		}
	}

	/**
	 * <p/> BigInt type implementation.
	 */
	public static class BigInt extends DataTypeImpl {
		/** Singleton instance. */
		public static final DataTypeImpl.BigInt INSTANCE = new DataTypeImpl.BigInt();

		@Override
		public int size() {
			return 8;
		}

		@Override
		public void validate(Object value) {
		}

		@Override
		public Object convert(Object value, DataTypeImpl valueType) throws DatabaseException {
			if (value instanceof Number) {
				return ((Number)value).longValue();
			} else if (value instanceof String) {
				try {
					return Long.parseLong((String)value);
				} catch (NumberFormatException ex) {
					throw DBAppException.conversionError(valueType, this, value);
				}
			} else {
				throw DBAppException.conversionError(valueType, this, value);
			}
		}

		@Override
		public Long read(byte[] buf, BufPtr ptr) {
			assert ptr.length == 8 : "wrong length";
			// Uses 255L so shifts of 32 and above are done in long arithmetic; with an int the
			// shift count would wrap.
			return (buf[ptr.offset] & 255L) << 56 | (buf[ptr.offset + 1] & 255L) << 48 |
					(buf[ptr.offset + 2] & 255L) << 40 | (buf[ptr.offset + 3] & 255L) << 32 |
					(buf[ptr.offset + 4] & 255L) << 24 | (buf[ptr.offset + 5] & 255L) << 16 |
					(buf[ptr.offset + 6] & 255L) << 8 | (buf[ptr.offset + 7] & 255L);
		}

		@Override
		public byte[] write(Object value, byte[] buf, int offset, int length) {
			assert length == 8 : "wrong length";
			long v = (Long)value;
			buf[offset] = (byte)((v >> 56) & 0xFF);
			buf[offset + 1] = (byte)((v >> 48) & 0xFF);
			buf[offset + 2] = (byte)((v >> 40) & 0xFF);
			buf[offset + 3] = (byte)((v >> 32) & 0xFF);
			buf[offset + 4] = (byte)((v >> 24) & 0xFF);
			buf[offset + 5] = (byte)((v >> 16) & 0xFF);
			buf[offset + 6] = (byte)((v >> 8) & 0xFF);
			buf[offset + 7] = (byte)(v & 0xFF);
			return null;
		}

		@Override
		public String toString() {
			return DataType.BIGINT.name();
		}

		@Override
		public int compare(Object a, Object b) {
			return doCompare((Long)a, (Long)b);
		}
	}

	/**
	 * <p/> Date type implementation.
	 */
	public static class Date extends DataTypeImpl {
		/** Singleton instance. */
		public static final DataTypeImpl.Date INSTANCE = new DataTypeImpl.Date();

		@Override
		public int size() {
			return 8;
		}

		@Override
		public void validate(Object value) {
		}

		@Override
		public Object convert(Object value, DataTypeImpl valueType) throws DatabaseException {
			if (value instanceof Number) {
				// A number is taken as milliseconds since the epoch.
				return new java.util.Date(((Number)value).longValue());
			} else if (value instanceof String) {
				String s = (String)value;
				int len = s.length();
				// syntax yyyyMMddHHmmssSSS
				if ((len < 4) || (len > 17)) {
					throw DBAppException.conversionError(valueType, this, value);
				}
				Calendar cal = Calendar.getInstance();
				// Clearing first makes unset fields take calendar defaults, day 1 and time zero,
				// instead of the current time. Fields are read in the default time zone.
				cal.clear();
				cal.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
				if (len > 4) {
					// Calendar months start at zero. Math.min lets a 5-character string parse a
					// single month digit.
					cal.set(Calendar.MONTH, Integer.parseInt(s.substring(4, Math.min(6, len))) - 1);
				}
				if (len > 6) {
					cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(6, Math.min(8, len))));
				}
				if (len > 8) {
					cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(8, Math.min(10, len))));
				}
				if (len > 10) {
					cal.set(Calendar.MINUTE, Integer.parseInt(s.substring(10, Math.min(12, len))));
				}
				if (len > 12) {
					cal.set(Calendar.SECOND, Integer.parseInt(s.substring(12, Math.min(14, len))));
				}
				if (len > 14) {
					// Up to three digits are read as a plain number, so a single "5" means 5 ms,
					// not 500.
					cal.set(Calendar.MILLISECOND, Integer.parseInt(s.substring(14, Math.min(17, len))));
				}
				return cal.getTime();
			} else {
				throw DBAppException.conversionError(valueType, this, value);
			}
		}

		@Override
		public java.util.Date read(byte[] buf, BufPtr ptr) {
			assert ptr.length == 8 : "wrong length";
			return new java.util.Date(
					(buf[ptr.offset] & 255L) << 56 | (buf[ptr.offset + 1] & 255L) << 48 |
							(buf[ptr.offset + 2] & 255L) << 40 | (buf[ptr.offset + 3] & 255L) << 32 |
							(buf[ptr.offset + 4] & 255L) << 24 | (buf[ptr.offset + 5] & 255L) << 16 |
							(buf[ptr.offset + 6] & 255L) << 8 | (buf[ptr.offset + 7] & 255L));
		}

		@Override
		public byte[] write(Object value, byte[] buf, int offset, int length) {
			assert length == 8 : "wrong length";
			long v = ((java.util.Date)value).getTime();
			buf[offset] = (byte)((v >> 56) & 0xFF);
			buf[offset + 1] = (byte)((v >> 48) & 0xFF);
			buf[offset + 2] = (byte)((v >> 40) & 0xFF);
			buf[offset + 3] = (byte)((v >> 32) & 0xFF);
			buf[offset + 4] = (byte)((v >> 24) & 0xFF);
			buf[offset + 5] = (byte)((v >> 16) & 0xFF);
			buf[offset + 6] = (byte)((v >> 8) & 0xFF);
			buf[offset + 7] = (byte)(v & 0xFF);
			return null;
		}

		@Override
		public String toString(Object value) {
			java.util.Date date = (java.util.Date)value;
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// syntax yyyyMMddHHmmssSSS
			return String.format("%04d%02d%02d%02d%02d%02d%03d",
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH) + 1,
					cal.get(Calendar.DAY_OF_MONTH),
					cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE),
					cal.get(Calendar.SECOND),
					cal.get(Calendar.MILLISECOND));
		}

		@Override
		public String toString() {
			return DataType.TIMESTAMP.name();
		}

		@Override
		public int compare(Object a, Object b) {
			return doCompare((java.util.Date)a, (java.util.Date)b);
		}
	}

	/**
	 * <p/> Fixed length char type implementation.
	 */
	public static class Char extends DataTypeImpl {
		/** Maximum string size. */
		private final int maxSize;

		/**
		 * <p/> Constructor.
		 * @param maxSize maximum string size
		 */
		public Char(int maxSize) {
			this.maxSize = maxSize;
		}

		@Override
		public int size() {
			// Never used as a stored width; Column reserves 2 bytes for variable-sized types.
			return -1;
		}

		@Override
		public boolean variableSized() {
			return true;
		}

		@Override
		public void validate(Object value) throws DatabaseException {
			// Counts UTF-16 chars, not encoded bytes.
			if (((String)value).length() > maxSize) {
				throw DBAppException.invalidValue(value);
			}
		}

		@Override
		public Object convert(Object value, DataTypeImpl valueType) {
			// Accepts any object through toString without a length check; validate enforces
			// maxSize.
			return value.toString();
		}

		@Override
		public String read(byte[] buf, BufPtr ptr) {
			String s = new String(buf, ptr.offset, ptr.length, UTF8);
			// Padded on read too, so values read back always have at least maxSize chars.
			while (s.length() < maxSize) {
				s += " ";
			}
			return s;
		}

		@Override
		public byte[] write(Object value, byte[] buf, int offset, int length) {
			String s = (String)value;
			// Pads before encoding, so non-ASCII text can encode to more bytes than maxSize.
			while (s.length() < maxSize) {
				s += " ";
			}
			byte[] utf8 = s.getBytes(UTF8);
			// When the encoded size differs from the slot, nothing is written into buf; the caller
			// must store the returned array.
			if (utf8.length != length) {
				// if length is different return the new buffer
				return utf8;
			}
			// same length, just copy the buffer
			System.arraycopy(utf8, 0, buf, offset, length);
			return null;
		}

		@Override
		public String toString() {
			return DataType.CHAR.name() + "(" + maxSize + ")";
		}

		@Override
		public int compare(Object a, Object b) {
			return doCompare((String)a, (String)b);
		}

		@Override
		public boolean isCompatible(DataTypeImpl other) {
			// CHAR and VARCHAR of any length are compatible with each other in both directions.
			return (other instanceof DataTypeImpl.VarChar) || (other instanceof DataTypeImpl.Char);
		}
	}

	/**
	 * <p/> Variable length char type implementation.
	 */
	public static class VarChar extends DataTypeImpl {
		/** Maximum string size. */
		private final int maxSize;

		/**
		 * <p/> Constructor.
		 * @param maxSize maximum string size
		 */
		public VarChar(int maxSize) {
			this.maxSize = maxSize;
		}

		@Override
		public int size() {
			return -1;
		}

		@Override
		public boolean variableSized() {
			return true;
		}

		@Override
		public void validate(Object value) throws DatabaseException {
			if (((String)value).length() > maxSize) {
				throw DBAppException.invalidValue(value);
			}
		}

		@Override
		public Object convert(Object value, DataTypeImpl valueType) {
			return value.toString();
		}

		@Override
		public String read(byte[] buf, BufPtr ptr) {
			// Unlike CHAR, no padding is added, so stored trailing spaces are kept as written.
			return new String(buf, ptr.offset, ptr.length, UTF8);
		}

		@Override
		public byte[] write(Object value, byte[] buf, int offset, int length) {
			byte[] utf8 = ((String)value).getBytes(UTF8);
			// Same contract as Char.write: a size change returns the encoded bytes and leaves buf
			// untouched.
			if (utf8.length != length) {
				// if length is different return the new buffer
				return utf8;
			}
			// same length, just copy the buffer
			System.arraycopy(utf8, 0, buf, offset, length);
			return null;
		}

		@Override
		public String toString() {
			return DataType.VARCHAR.name() + "(" + maxSize + ")";
		}

		@Override
		public int compare(Object a, Object b) {
			return doCompare((String)a, (String)b);
		}

		@Override
		public boolean isCompatible(DataTypeImpl other) {
			return (other instanceof DataTypeImpl.VarChar) || (other instanceof DataTypeImpl.Char);
		}
	}
}
