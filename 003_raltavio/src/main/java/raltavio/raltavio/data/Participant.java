/*
 * Persistent participant of a competition, belonging to a team and optionally a second team. Flags
 * and gender are held in compact column forms, an int 0/1 for okToCompete and a one-letter string
 * for gender, and the accessors translate them to boolean and the Gender enum. Names can be read
 * as a plain first-plus-last string or through a supplied NameFormat.
 */
package raltavio.raltavio.data;

import raltavio.competition.Participant.Gender;
import raltavio.raltavio.NameFormat;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;

/**
 * A participant in a competition.
 */
public class Participant implements Serializable {

	public static final String SEQUENCE = "PARTICIPANT";
	
	@Id
	@Column(nullable=false)
	private Integer pk;
	
	@Column(name="comp_pk", nullable=false)
	private Integer compPk;
	
	@Column(name="team_pk", nullable=false)
	private Integer teamPk;
	
	@Column(name="team2_pk")
	private Integer team2Pk;
	
	@Column(name="year_of_birth")
	private int yearOfBirth;
	
	@Column(name="birth_month")
	private int birthMonth;
	
	@Column(name="ok_to_compete")
	private int okToCompete;
	
	@Column(name="last_name", length=100)
	private String lastName;
	
	@Column(name="first_name", length=100)
	private String firstName;
	
	@Column(name="comment", length=1000)
	private String comment;
	
	@Column(length=100)
	private String license;
	
	@Column(length=36)
	private String uid;
	
	@Column(length=1)
	private String gender;
	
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

	public Integer getTeamPk() {
		return teamPk;
	}

	/**
	 * A null team pk is stored as 0, so after this setter has run getTeamPk returns 0 rather than
	 * null, keeping the non-null team_pk column filled.
	 */
	public void setTeamPk(Integer teamPk) {
		if (teamPk == null)
			this.teamPk = 0;
		else
			this.teamPk = teamPk;
	}
	
	public Integer getTeam2Pk() {
		return team2Pk;
	}
	
	/**
	 * Also maps null to 0, so a missing second team reads back as 0, not null.
	 */
	public void setTeam2Pk(Integer team2Pk) {
		if (team2Pk == null)
			this.team2Pk = 0;
		else
			this.team2Pk = team2Pk;
	}

	public int getYearOfBirth() {
		return yearOfBirth;
	}

	public void setYearOfBirth(int yearOfBirth) {
		this.yearOfBirth = yearOfBirth;
	}

	public int getBirthMonth() {
		return birthMonth;
	}

	public void setBirthMonth(int birthMonth) {
		this.birthMonth = birthMonth;
	}

	/**
	 * Only the stored value 1 counts as true; any other int reads as false.
	 */
	public boolean getOkToCompete() {
		return okToCompete == 1;
	}

	public void setOkToCompete(boolean okToCompete) {
		this.okToCompete = okToCompete ? 1 : 0;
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
	
	public String getComment() {
		return comment;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public String getLicense() {
		return license;
	}
	
	public void setLicense(String license) {
		this.license = license;
	}
	
	/**
	 * Joins with one space when both parts exist; with only one part it returns that part alone,
	 * and with neither it returns null.
	 */
	public String getName() {
		if (firstName != null) {
			if (lastName != null)
				return firstName + " " + lastName;
			else
				return firstName;
		}
		else {
			return lastName;
		}
	}
	
	/**
	 * Formatting is left to nameFmt, which receives the raw first and last name, either of which
	 * may be null.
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
	
	/**
	 * Only M and F map to a Gender; null or any other stored letter yields null.
	 */
	public Gender getGender() {
		if ("M".equals(gender))
			return Gender.MALE;
		else if ("F".equals(gender))
			return Gender.FEMALE;
		else
			return null;
	}
	
	/**
	 * Any gender other than MALE or FEMALE, including null, sets the column to null.
	 */
	public void setGender(Gender gender) {
		if (gender == Gender.MALE)
			this.gender = "M";
		else if (gender == Gender.FEMALE)
			this.gender = "F";
		else
			this.gender = null;
	}
}
