/*
 * Value object for an event's series. The type is fixed at construction, the other seven
 * attributes are set afterwards, and all eight take part in equality and hashing. A new Series
 * starts with null gender, age group and height, zero system and phase ids, and not ruleset
 * specific. Because hashCode reads the mutable fields, a Series changed after it was put into a
 * hash-based collection is no longer found there.
 */
package raltavio.competition;

import java.util.Objects;

/** The kind of an event and its competition system and phase. Subclasses compare equal to a plain Series. */
public class Series {
	public enum Type { NORMAL, SYNCRO, TEAM }

	public enum Gender { MEN, WOMEN, MIXED }

	public enum AgeGroup { SENIOR, A, B, C, D, MASTERS }

	public enum Height { ONE_METER, THREE_METERS, PLATFORM }

	private final Type type;
	private Gender gender;
	private AgeGroup ageGroup;
	private Height height;
	private int systemId;
	private int phaseId;
	private boolean rulesetSpecific;
	private int rulesetSpecificId;

	public Series(Type type) {
		this.type = type;
	}

	/**
	 * Copies every field, the type included; all are enums, ints or booleans, so the copy shares
	 * no mutable state with the original.
	 */
	public Series(Series other) {
		type = other.type;
		gender = other.gender;
		ageGroup = other.ageGroup;
		height = other.height;
		systemId = other.systemId;
		phaseId = other.phaseId;
		rulesetSpecific = other.rulesetSpecific;
		rulesetSpecificId = other.rulesetSpecificId;
	}

	public Type getType() {
		return type;
	}

	public boolean isSyncro() {
		return type == Type.SYNCRO;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public AgeGroup getAgeGroup() {
		return ageGroup;
	}

	public void setAgeGroup(AgeGroup ageGroup) {
		this.ageGroup = ageGroup;
	}

	public Height getHeight() {
		return height;
	}

	public void setHeight(Height height) {
		this.height = height;
	}

	public int getSystemId() {
		return systemId;
	}

	public void setSystemId(int systemId) {
		this.systemId = systemId;
	}

	public int getPhaseId() {
		return phaseId;
	}

	public void setPhaseId(int phaseId) {
		this.phaseId = phaseId;
	}

	public boolean isRulesetSpecific() {
		return rulesetSpecific;
	}

	public int getRulesetSpecificId() {
		return rulesetSpecificId;
	}

	/**
	 * The flag and its id are always set together, so an id cannot be changed without restating
	 * the flag.
	 */
	public void setRulesetSpecific(boolean rulesetSpecific, int id) {
		this.rulesetSpecific = rulesetSpecific;
		this.rulesetSpecificId = id;
	}

	@Override
	public boolean equals(Object other) {
		// A null argument fails instanceof and returns false.
		if (!(other instanceof Series))
			return false;
		Series that = (Series) other;
		return type == that.type && gender == that.gender && ageGroup == that.ageGroup && height == that.height
				&& systemId == that.systemId && phaseId == that.phaseId
				&& rulesetSpecific == that.rulesetSpecific && rulesetSpecificId == that.rulesetSpecificId;
	}

	@Override
	public int hashCode() {
		// Hashes the same eight fields that equals compares, so equal series give equal hashes.
		return Objects.hash(type, gender, ageGroup, height, systemId, phaseId, rulesetSpecific, rulesetSpecificId);
	}
}
