package dcdb;

import java.io.Serializable;

/**
 * <p/> Index column definition.
 */
public class IndexColumnDef implements Serializable {
	/** Column name. */
	private final String name;

	/** Ascending/descending flag. */
	private final boolean ascending;

	/**
	 * <p/> Create ascending column definition.
	 * @param name column name
	 * @return new column definition
	 */
	public static IndexColumnDef ascending(String name) {
		// Same as new IndexColumnDef(name) and new IndexColumnDef(name, true).
		return new IndexColumnDef(name, true);
	}

	/**
	 * <p/> Create descending column definition.
	 * @param name column name
	 * @return new column definition
	 */
	public static IndexColumnDef descending(String name) {
		return new IndexColumnDef(name, false);
	}

	/**
	 * <p/> Constructor. Default sort order is ascending.
	 * @param name column name
	 */
	public IndexColumnDef(String name) {
		// The one-argument form always sorts ascending.
		this(name, true);
	}

	/**
	 * <p/> Constructor.
	 * @param name column name
	 * @param ascending ascending/descending flag
	 */
	public IndexColumnDef(String name, boolean ascending) {
		this.name = name;
		this.ascending = ascending;
	}

	/**
	 * <p/> Get column name.
	 * @return column name
	 */
	public String getName() {
		return name;
	}

	/**
	 * <p/> Get ascending sort direction.
	 * @return ascending sort direction
	 */
	public boolean isAscending() {
		return ascending;
	}

	/**
	 * <p/> Get descending sort direction.
	 * @return descending sort direction
	 */
	public boolean isDescending() {
		// Always the negation of isAscending(); there is no third, unordered state.
		return !ascending;
	}
}
