/*
 * A persisted dive list owned by the diver referenced by diverPk. A type of 0 marks the default
 * list, and the immutable flag is stored as 0/1.
 */
package raltavio.raltavio.data;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;

public class DiveList implements Serializable {
	public static final String SEQUENCE = "DIVELIST";


	@Id@Column(nullable=false)
	private Integer pk;
	@Column(name="diver_pk",nullable=false)
	private Integer diverPk;
	private int     type;
	private int     immutable;

	public DiveList() {}

	public Integer getPk() {
		return pk;
	}
	public void setPk(Integer pk) {
		this.pk = pk;
	}
	public Integer getDiverPk() {
		return diverPk;
	}
	public void setDiverPk(Integer diverPk) {
		this.diverPk = diverPk;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	/**
	 * Only a stored 1 reads as immutable.
	 */
	public boolean getImmutable() {
		return immutable == 1;
	}
	public void setImmutable(boolean immutable) {
		this.immutable = immutable ? 1 : 0;
	}

	public boolean isDefault() {
		return type == 0;
	}
}
