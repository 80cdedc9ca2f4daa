package raltavio.competition;

import java.util.Collection;
import java.util.List;

/** The rules of a competition, as a plug-in gives them to the program. */
public interface Ruleset {
	enum SeriesProperty {
		DEFAULT_HEIGHT, NUMBER_OF_DIVES, DIVES_PER_ROUND, NUMBER_OF_LIMITED_DIVES, NUMBER_OF_UNLIMITED_DIVES, DD_LIMIT,
		LIMITED_DIVES, NUMBER_OF_QUALIFYING_DIVERS, MIN_AGE, MAX_AGE, PRINT_SORT_ORDER, SIMPLE_RESULTS,
		PHASE_RESULT_SIGNIFICANT, RESULTS_LINK_ID
	}

	enum DiverCheckStatus {
		OK, INVALID_AGE, INVALID_GENDER, INVALID_DIVELIST, INVALID_DIVELIST_EXCEEDS_DD_LIMIT,
		INVALID_DIVELIST_TOO_FEW_DIVES, INVALID_DIVELIST_TOO_MANY_DIVES, INVALID_DIVELIST_SAME_DIVE,
		INVALID_DIVELIST_WRONG_HEIGHT, INVALID_DIVELIST_TOO_FEW_GROUPS, INVALID_DIVELIST_TOO_FEW_LIMITED_GROUPS,
		INVALID_DIVELIST_TOO_FEW_UNLIMITED_GROUPS
	}

	/**
	 * Immutable: a status, the dive it refers to and an optional reason.
	 */
	final class DiverCheckResult {
		/**
		 * Shared instance. Test with isOK rather than by identity, because other OK results can be
		 * created.
		 */
		public static final DiverCheckResult OK = new DiverCheckResult(DiverCheckStatus.OK);

		public final DiverCheckStatus status;
		/** 1-based number of the faulty dive, 0 for the whole list */
		public final int diveNumber;
		public final String reason;

		public DiverCheckResult(DiverCheckStatus status) {
			this(status, 0, null);
		}

		public DiverCheckResult(DiverCheckStatus status, int diveNumber, String reason) {
			this.status = status;
			this.diveNumber = diveNumber;
			this.reason = reason;
		}

		public boolean isOK() {
			return status == DiverCheckStatus.OK;
		}
	}

	/** Which dives (0-based) of a list are limited. */
	class LimitedDives {
		private final java.util.BitSet limited = new java.util.BitSet();

		public LimitedDives() {
		}

		/** The first n dives are limited. */
		public LimitedDives(int firstN) {
			// Sets dives 0 to firstN - 1. firstN 0 leaves every dive unlimited.
			limited.set(0, firstN);
		}

		public void setLimited(int dive) {
			limited.set(dive);
		}

		public boolean isLimited(int dive) {
			// Dives that were never set read as unlimited.
			return limited.get(dive);
		}
	}

	/** A dive the ruleset sets in every dive list of an event. */
	class PresetDive {
		/**
		 * Public, mutable fields filled in by the ruleset.
		 */
		public int diver;
		public int position;
		public DiveNumber dive;
		public Height height;
		public DD dd;
	}

	Collection<Series> getSeriesList();
	boolean isSeriesSupported(Series series);
	String getSeriesName(Series series);
	String getCompetitionSystemName(Series series);
	String getCompetitionPhaseName(Series series);
	int getCompetitionPhaseGroupId(Series series);
	String getCompetitionPhaseGroupName(Series series, int groupId);
	/** @param event null when asked for the series alone */
	Object getSeriesProperty(Series series, Event event, SeriesProperty prop);

	List<Property> getEventProperties(Event event);
	Object getEventPropertyValue(Event event, int pid);
	void eventPropertyValueChanged(Event event, int pid);
	List<Property> getDiverProperties(Event event, Diver diver);
	Object getDiverPropertyValue(Event event, Diver diver, int pid);
	void diverPropertyValueChanged(Event event, Diver diver, int pid);

	DiveNumber parseDive(Event event, String dive);
	String diveToString(Event event, Dive dive);
	String diveToString(Event event, SyncroDive dive);
	String diveToText(Event event, Dive dive);
	String diveToText(Event event, SyncroDive dive);
	List<PresetDive> getPresetDives(Event event);

	DD calculateDD(Event event, Dive dive);
	/** @return the combined DD and the DDs of both dives */
	DD[] calculateDD(Event event, SyncroDive dive);
	Award[] calculateEffectiveAwards(Event event, Dive dive);
	/** @return the sum of counted awards and the result of the dive */
	Result[] calculateResult(Event event, Dive dive);
	/** @return the points of execution A, execution B and synchronisation */
	Result[] calculateSyncroResults(Event event, Dive dive);
	/** @return the award the next dive of "from" needs to reach "to", null if none does */
	Award calculateRequiredAward(Event event, Diver to, Diver from, Dive next);
	/**
	 * AbstractRuleset answers this and the two methods below with the same award x 3 x DD result.
	 */
	Result analyseAwardResult(Event event, Award award, DD dd);
	Result analyseAwardTechResult(Event event, Award award, DD dd);
	Result analyseAwardSyncroResult(Event event, Award award, DD dd);
	boolean checkJudges(Event event);

	/**
	 * AbstractRuleset offers a checkDiver helper that takes a count and a validator for
	 * implementations.
	 */
	DiverCheckResult checkDiver(Event event, Diver diver);
	DiverCheckResult checkAlternativeDiveList(Event event, Diver diver, int diveListId);
	String getResultClass(Event event, Diver diver);
	int[] getAlternativeDiveListIdentifiers(Event event);
	String getAlternativeDiveListName(Event event, int diveListId);
	int getAlternativeDiveListIdOfPhase(Series series, int phaseId);
	/** @return the events of the next phase, null if there is none */
	Event[] startNextPhase(Event event);
}
