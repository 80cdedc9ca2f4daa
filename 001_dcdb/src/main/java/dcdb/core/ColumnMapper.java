package dcdb.core;

import dcdb.ColumnDef;
import dcdb.DatabaseException;

/**
 * <p/> Object responsible for creating columns from the given column definitions.
 */
public class ColumnMapper {
	/** Name validator. */
	private final NameValidator nameValidator;

	/**
	 * <p/> Constructor.
	 * @param nameValidator name validator
	 */
	public ColumnMapper(NameValidator nameValidator) { this.nameValidator = nameValidator; }

	/**
	 * <p/> Create columns from the given column definitions. Column positions and null indexes are calculated
	 * here as well.
	 * <p/> <b>Note:</b> This method validates column names.
	 * @param columnDefs column definitions
	 * @return array of {@link Column} objects with data needed to process table columns
	 * @throws DatabaseException on error, including invalid column name
	 */
	public Column[] createColumns(ColumnDef[] columnDefs) throws DatabaseException {
		// count nullable columns
		int nullableCount = 0;
		for (ColumnDef cd : columnDefs) {
			if (cd.isNullable()) {
				nullableCount++;
			}
		}
		// Rounds the bit count up to whole bytes: 0 nullable columns give 0 bytes, 8 give 1, 9
		// give 2.
		int nullBytes = (nullableCount / 8) + (((nullableCount & 7) > 0) ? 1 : 0);
		Column[] columns = new Column[columnDefs.length];
		int nullIndex = 0;
		int index = 0;
		// Column data starts right after the null bit map.
		int recordOffset = nullBytes;
		for (ColumnDef cd : columnDefs) {
			// Fails on an invalid name or on type parameters the factory rejects, before any later
			// column is built.
			Column col = new Column(nameValidator.validateName(cd.getName()), DataTypeFactory.getInstance(cd.getType()),
					index, cd.isNullable(), nullIndex, recordOffset);
			assert (nullableCount == 0) || !cd.isNullable() || (col.nullOffset < nullBytes) : "invalid nullOffset " + col.nullOffset;
			if (cd.isNullable()) {
				// Only nullable columns use a bit, so non-nullable columns leave the bit map
				// dense.
				nullIndex++;
			}
			columns[index++] = col;
			// For example, with one nullable INTEGER, a BIGINT and a nullable VARCHAR, nullBytes
			// is 1 and the offsets are 1, 5 and 13.
			recordOffset += col.size;
		}
		return columns;
	}
}
