/*
 * Persists one ruleset-defined property value of an event in table event_prop, keyed by pk and
 * linked to an event by eventPk. The value sits in ival or sval, as type selects.
 */
package raltavio.raltavio.data;

import raltavio.raltavio.Property;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The value of a ruleset-defined property of an event.
 */
@Table(name="event_prop")
public class EventProperty implements Serializable {

	@Id
	@Column(nullable=false)
	private Integer pk;

	@Column(name="event_pk", nullable=false)
	private Integer eventPk;

	/**
	 * id tells which property this is; type tells which value column holds its value.
	 */
	private int id;

	private int type;

	private Integer ival;

	@Column(length=1000)
	private String sval;

	public Integer getPk() {
		return pk;
	}

	public void setPk(int pk) {
		this.pk = pk;
	}

	public void setEventPk(Integer eventPk) {
		this.eventPk = eventPk;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * A NULL ival reads as 0 here.
	 */
	public int getIval() {
		return ival == null ? 0 : ival;
	}

	public void setIval(Integer ival) {
		this.ival = ival;
	}

	public String getSval() {
		return sval;
	}

	public void setSval(String sval) {
		this.sval = sval;
	}

	/**
	 * Returns the value in the type of the property: String, Boolean or Integer.
	 */
	public Object getValue() {
		switch (Property.Type.valueOf(type)) {
		case STRING:
			return sval;
		case BOOLEAN:
			// Boolean values are stored as integers: any nonzero ival is true, and NULL or 0 is
			// false.
			return getIval() != 0;
		default:
			// Unlike getIval, this returns ival unchanged, so NULL stays null.
			return ival;
		}
	}
}
