package raltavio.competition;

/** A diver (or a pair or team) entered in an event. */
public interface Diver {
	int getPosition();
	int getRank();
	/**
	 * calculateRequiredAward reads this for both divers, so it must be set.
	 */
	Result getResult();
	Result getStartPoints();
	boolean isDisqualified();
	boolean isAborted();
	boolean isOutsideCompetition();
	boolean isCompeting();
}
