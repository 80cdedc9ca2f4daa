/*
 * Persistent record naming a group of events in one competition, keyed by pk and tied to its
 * competition through the non-null compPk column, with a name of up to 100 characters.
 */
package raltavio.raltavio.data;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;

public class EventGroup implements Serializable {

	public static final String SEQUENCE = "EVENTGROUP";
	
	@Id
	@Column(nullable=false)
	private Integer pk;
	
	@Column(name="comp_pk",nullable=false)
	private Integer compPk;
	
	@Column(length=100)
	private String name;
	
	public Integer getPk() {
		return pk;
	}
	public void setPk(Integer pk) {
		this.pk = pk;
	}
	public Integer getCompPk() {
		return compPk;
	}
	public void setCompPk(Integer compPk) {
		this.compPk = compPk;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
