package raltavio.competition;

/** An event or diver property of a ruleset; its value is an Integer, Boolean, String or Result. */
public class Property {
	/**
	 * Fixed at construction. All other fields can be changed through setters.
	 */
	private final int id;
	private String name;
	private String description;
	private Object value;
	private boolean editable;
	private boolean dynamic;
	private boolean changeNotifyRequired;

	public Property(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/** @return true if the value is read from the ruleset each time, false if it is stored */
	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public boolean isChangeNotifyRequired() {
		return changeNotifyRequired;
	}

	public void setChangeNotifyRequired(boolean changeNotifyRequired) {
		this.changeNotifyRequired = changeNotifyRequired;
	}
}
