package raltavio.competition;

/** A person of the competition. */
public interface Participant {
	/**
	 * A null gender passes every gender check in AbstractRuleset.
	 */
	enum Gender { MALE, FEMALE }

	String getLastName();
	String getFirstName();
	/** @return year of birth, 0 if unknown */
	int getBirthYear();
	/** @return gender, null if unknown */
	Gender getGender();
}
