package dcdb.core;

/**
 * <p/> Column representation.
 */
public class Column {
	/** Column name. */
	final String name;

	/** Column data type. */
	final DataTypeImpl dataType;

	/** Column index in table definition. */
	final int index;

	/** <code>true</code> if column is nullable. */
	final boolean nullable;

	/** Column NULL bit index in record nulls bit map. */
	final int nullIndex;

	/** Byte offset in NULL bit map for this column. */
	final int nullOffset;

	/** NULL bit mask for this column. */
	final int nullMask;

	/** Offset of this column in record where column data is stored. */
	final int recordOffset;

	/** <code>true</code> if column is variable sized (CHAR, VARCHAR). */
	final boolean variableSize;

	/** Column size (in bytes), <code>2</code> for variable size data. */
	final int size;

	/**
	 * <p/> Constructor.
	 * @param name column name
	 * @param dataType column data type
	 * @param index column index
	 * @param nullable nullable flag
	 * @param nullIndex NULL bit index in record nulls bit map
	 * @param recordOffset data offset in record
	 */
	public Column(String name, DataTypeImpl dataType, int index, boolean nullable, int nullIndex, int recordOffset) {
		this.name = name;
		this.dataType = dataType;
		this.index = index;
		this.nullable = nullable;
		this.nullIndex = nullIndex;
		// Byte of the null bit map holding this column's bit. For example, nullIndex 10 gives byte
		// 1.
		nullOffset = nullIndex >> 3;
		// Bit within that byte. For example, nullIndex 10 gives 10 - 8 = 2 and a mask of 4. For
		// non-nullable columns nullIndex is the index the next nullable column gets, so the offset
		// and mask only mean something when nullable is true.
		nullMask = 1 << (nullIndex - (nullOffset << 3));
		this.recordOffset = recordOffset;
		variableSize = dataType.variableSized();
		// Variable sized types report size -1, so they take a fixed 2 bytes in the record here
		// instead.
		size = variableSize ? 2 : dataType.size();
	}
}
