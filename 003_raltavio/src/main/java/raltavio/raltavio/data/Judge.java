/*
 * Persists a judge or other official, with optional links to a competition and a team by their
 * keys, first and last names of up to 100 characters each, and a uid of up to 36 characters.
 */
package raltavio.raltavio.data;

import raltavio.raltavio.NameFormat;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;

/**
 * A judge or other official of a competition.
 */
public class Judge implements Serializable {

	@Id
	@Column(nullable=false)
	private Integer pk;

	/**
	 * Key of the competition; it may be NULL, as the column does not forbid it.
	 */
	@Column(name="comp_pk")
	private Integer compPk;

	@Column(name="team_pk")
	private Integer teamPk;

	@Column(name="last_name", length=100)
	private String lastName;

	@Column(name="first_name", length=100)
	private String firstName;

	@Column(length=36)
	private String uid;

	public Integer getPk() {
		return pk;
	}

	public void setPk(Integer pk) {
		this.pk = pk;
	}

	public void setCompPk(Integer compPk) {
		this.compPk = compPk;
	}

	public Integer getTeamPk() {
		return teamPk;
	}

	public void setTeamPk(Integer teamPk) {
		this.teamPk = teamPk;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * The order and form of the full name come from the given NameFormat, which receives the first
	 * name before the last name.
	 */
	public String getName(NameFormat nameFmt) {
		return nameFmt.formatName(firstName, lastName);
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
