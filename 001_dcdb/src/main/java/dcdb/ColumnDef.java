package dcdb;

import java.io.Serializable;

/**
 * <p/> Table column definition.
 */
public class ColumnDef implements Serializable {
	/** Column name. */
	private final String name;

	/** Column type. */
	private final ColumnType type;

	/** Nullable flag. */
	private final boolean nullable;

	/**
	 * <p/> Constructor.
	 * @param name column name
	 * @param type column type
	 * @param nullable true if the column accepts NULL
	 */
	public ColumnDef(String name, ColumnType type, boolean nullable) {
		// All three fields are final and set only here, so a definition never changes afterwards;
		// name and type are kept as given, with no null check.
		this.name = name;
		this.type = type;
		this.nullable = nullable;
	}

	/**
	 * <p/> Get column name.
	 * @return column name
	 */
	public String getName() {
		return name;
	}

	/**
	 * <p/> Get column type.
	 * @return column type
	 */
	public ColumnType getType() {
		return type;
	}

	/**
	 * <p/> Get nullable flag.
	 * @return true if the column accepts NULL
	 */
	public boolean isNullable() {
		return nullable;
	}
}
