package dcdb;

/**
 * <p/> Column type descriptor.
 * <p/> This describes data type of table column together with optional parameters. Parameters are type specific and
 * they are not used for all data types.
 */
public class ColumnType {
	/** Short cut type for <code>INTEGER</code>. */
	public static final ColumnType INTEGER = new ColumnType(DataType.INTEGER);

	/** Short cut type for <code>BIGINT</code>. */
	public static final ColumnType BIGINT = new ColumnType(DataType.BIGINT);

	/** Short cut type for <code>TIMESTAMP</code>. */
	public static final ColumnType TIMESTAMP = new ColumnType(DataType.TIMESTAMP);

	/** Column type. */
	private final DataType dataType;

	/** Optional type parameters. */
	private final int[] parameters;

	/**
	 * <p/> Constructor.
	 * @param dataType column type
	 * @param parameters optional parameters for generic types
	 */
	public ColumnType(DataType dataType, int...  parameters) {
		// The varargs array is kept as passed, so a caller that changes it later changes this
		// type. Passing no parameters gives an empty array, which is what the INTEGER, BIGINT and
		// TIMESTAMP factories require.
		this.dataType = dataType;
		this.parameters = parameters;
	}

	/**
	 * <p/> Get data type.
	 * @return data type
	 */
	public DataType getDataType() {
		return dataType;
	}

	/**
	 * <p/> Get parameters.
	 * @return type parameters
	 */
	public int[] getParameters() {
		// Returns the stored array itself, so changes to it are seen by this type.
		return parameters;
	}
}
