package dcdb;

/**
 * DB column type. Enumeration defining different column types.
 */
public enum DataType {
	/** 32 bit integer. */
	INTEGER,

	/** 64 bit integer. */
	BIGINT,

	/** Date and time type. */
	TIMESTAMP,

	/** Fixed length character data. */
	CHAR,

	/** Variable length character data. */
	VARCHAR;
}
