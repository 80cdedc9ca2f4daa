package raltavio.competition;

/** A dive of a diver's dive list. */
public interface Dive {
	/** @return 0-based position in the dive list */
	int getPosition();
	DiveNumber getDive();
	Height getHeight();
	/** @return the DD, null if none */
	DD getDD();
	Award[] getAwards();
	Result getSum();
	Result getResult();
	Result getTotal();
	int getDiver();
	int getDiver2();
	int[] getDivers();
	boolean isTeamSyncro();
	/**
	 * Empty dives may only end a list. checkDiveList refuses a filled dive that comes after one.
	 */
	boolean isEmpty();
	boolean isInvalid();
	boolean isDone();
	Award getMaxAward();
	Award getPenalty();
}
