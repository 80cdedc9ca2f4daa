/*
 * Interface through which a ruleset reads and changes the competition. It covers texts in the
 * program's language, standard dive parsing and formatting, judge counts and effective awards,
 * dives, participants, teams, events and divers. It also has calls that enter divers, set dives,
 * start points, start lists and qualification. The abstract ruleset gets every context call it
 * makes through its getCompetitionContext method.
 */
package raltavio.competition;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The competition as the program hands it to a ruleset. */
public interface CompetitionContext {
	/** Texts the program provides in its own language. */
	enum StockString {
		/**
		 * Keys for getString; the abstract ruleset asks for SERIES_SYSTEM_ONE_PHASE when a series'
		 * system id is 0, SERIES_PHASE_PRELIMINARY for phase id 0 and SERIES_PHASE_FINAL for phase
		 * id 65535.
		 */
		SERIES_SYSTEM_ONE_PHASE, SERIES_SYSTEM_TWO_PHASES, SERIES_SYSTEM_THREE_PHASES,
		SERIES_SYSTEM_THREE_PHASES_TWO_SEMIFINALS,
		SERIES_PHASE_PRELIMINARY, SERIES_PHASE_SEMIFINAL, SERIES_PHASE_SEMIFINAL_A, SERIES_PHASE_SEMIFINAL_B,
		SERIES_PHASE_FINAL,
		/**
		 * Each Height constant carries one of these keys in its string field; the 7.5 m height
		 * uses HEIGHT_7_METERS.
		 */
		HEIGHT_1_METER, HEIGHT_3_METERS, HEIGHT_5_METERS, HEIGHT_7_METERS, HEIGHT_10_METERS, HEIGHT_12_METERS,
		HEIGHT_15_METERS, HEIGHT_20_METERS, HEIGHT_27_METERS,
		PROPERTY_NUMBER_OF_LIMITED_DIVES, PROPERTY_NUMBER_OF_UNLIMITED_DIVES, PROPERTY_NUMBER_OF_DIVES,
		PROPERTY_NUMBER_OF_QUALIFYING_DIVERS, PROPERTY_DD_LIMIT, PROPERTY_MIN_AGE, PROPERTY_MAX_AGE,
		PROPERTY_NUMBER_OF_REQUIRED_GROUPS, PROPERTY_MAX_HEIGHT,
		SERIES_MEN, SERIES_WOMEN, SERIES_BOYS, SERIES_GIRLS, SERIES_ONE_METER, SERIES_THREE_METERS,
		SERIES_PLATFORM, SERIES_SPRINGBOARD, SERIES_SYNCRO, SERIES_MASTERS,
		DIVER_DISQUALIFIED, DIVER_DID_NOT_START, DIVER_DID_NOT_FINISH, DIVER_OUTSIDE_COMPETITION
	}

	Locale getLocale();
	String getString(StockString key);
	int getMaxDives(Series series);
	int getMaxJudges(Series series);
	/**
	 * The abstract ruleset's parseDive delegates here, and its diveToString and diveToText use the
	 * two standard methods below; for a SyncroDive they are given getDive2.
	 */
	DiveNumber parseStandardDive(String dive);
	String standardDiveToString(DiveNumber dive);
	String standardDiveToText(DiveNumber dive);
	String standardSeriesToString(Series series);
	boolean isPanelled(Event event);
	/**
	 * The abstract ruleset passes this count, the effective awards and the dive's DD to the
	 * synchro result calculation, and only when the DD is not null.
	 */
	int getJudgeCountA(Event event);
	int getJudgeCountB(Event event);
	Award[] getEffectiveAwards(Event event, Dive dive);
	void recalculateDD(Event event, Diver diver, Dive dive);
	Dive getDive(Event event, Diver diver, int diveNumber);
	Dive getDive(Event event, Diver diver, int diveListType, int diveNumber);
	/**
	 * The abstract ruleset's checkDiver hands this array to checkDiveList, which allows empty
	 * dives only after all filled ones and requires exactly the wanted number of filled dives.
	 */
	Dive[] getDives(Event event, Diver diver);
	Dive[] getDives(Event event, Diver diver, int diveListId);
	Participant getParticipant1(Diver diver);
	Participant getParticipant2(Diver diver);
	/**
	 * Age and gender checks loop over this list; in a MIXED series a list of exactly two whose
	 * genders are both known must hold different genders.
	 */
	List<Participant> getParticipants(Diver diver);
	Participant[] getParticipants(Diver diver, Dive dive, Event event);
	List<Team> getTeams();
	List<Participant> getParticipants(Team team);
	Team getTeam(Participant p);
	Team getSecondaryTeam(Participant p);
	Diver getDiver(Participant p, Event e);
	Object getPropertyValue(Event e, int pid);
	Object getPropertyValue(Diver d, int pid);
	Object getSeriesProperty(Event e, Ruleset.SeriesProperty p);
	Event createPhase(Event fromEvent, int phaseId);
	Diver enterDiver(Event event, Participant ptcpn);
	Diver enterDiver(Event event, Participant ptcpn1, Participant ptcpn2);
	void setStartPoints(Diver diver, Result startPoints);
	void setStartList(Event event, List<Diver> startList);
	void setDive(Event event, Diver diver, Dive dive, DiveNumber diveNumber, Height height);
	/**
	 * Takes a dive number and a height for each of the two dives of a synchro dive.
	 */
	void setDive(Event event, Diver diver, SyncroDive dive, DiveNumber dive1Number, Height height1,
			DiveNumber dive2Number, Height height2);
	List<Event> getEvents();
	List<Diver> getDivers(Event event);
	List<Diver> getDivers(Participant p);
	Event getEvent(Diver diver);
	void setQualified(Diver diver, boolean qualified);
	TimeZone getCompetitionTimeZone();
	String getCompetitionName();
	TimeZone getDisplayTimeZone();
	String getEventName(Event event);
	String getResultClass(Event event, Diver diver);
	NameFormatter newNameFormatter();
	Diver getDiver(Event event, Dive dive);
	Event getPhase(Event event, int phaseId);
}
