/*
 * Describes one year's version of the FINA scoring rules behind a single interface. The nested
 * Factory maps a year to an implementation with no fields, whose methods forward each call to the
 * static methods of the class for that year. A new instance is created on every getInstance call.
 * Rulesets hold the returned object and call it for DD, synchro DD combining, judge checks,
 * effective awards, sums and dive number parsing and formatting.
 */
package raltavio.competition.fina;

import raltavio.competition.Award;
import raltavio.competition.DD;
import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Event;
import raltavio.competition.Height;
import raltavio.competition.Result;

/**
 * A version of the FINA rules for calculation of DD, effective awards, sums
 * and checking of the judge panel.
 */
public interface FINA {
	/**
	 * The year this implementation stands for; AbstractFINARuleset.isFINAVersion compares against
	 * it.
	 */
	int getVersion();
	
	static final class Factory {
		/**
		 * Only 2013, 2015 and 2017 are mapped. Any other year, for example 2009, throws
		 * UnsupportedOperationException. The 2009 ruleset above calls FINA2009 directly instead.
		 */
		public static FINA getInstance(int version) {
			if (version == 2013) {
				return new FINA2013Impl();
			} else if (version == 2015) {
				return new FINA2015Impl();
			} else if (version == 2017) {
				return new FINA2017Impl();
			} else {
				throw new UnsupportedOperationException("version "+version);
			}
		}
		
		/**
		 * Forwards every method unchanged to the static FINA2013 methods. It holds no state, so
		 * instances are interchangeable.
		 */
		private static final class FINA2013Impl implements FINA {
			@Override
			public int getVersion() {
				return 2013;
			}

			@Override
			public DD calculateDD(DiveNumber dive, Height height) {
				return FINA2013.calculateDD(dive, height);
			}

			@Override
			public DD combineSynchroDD(DD dd1, DD dd2) {
				return FINA2013.combineSynchroDD(dd1, dd2);
			}

			@Override
			public boolean checkJudges(Event event, boolean panelled, int countA, int countB) {
				return FINA2013.checkJudges(event, panelled, countA, countB);
			}

			@Override
			public Award[] calculateEffectiveAwards(Event event, Dive dive) {
				return FINA2013.calculateEffectiveAwards(event, dive);
			}

			@Override
			public Result calculateSum(Event event, Award[] awards, int awardCount, boolean sumAllFor3) {
				return FINA2013.calculateSum(event, awards, awardCount, sumAllFor3);
			}
			
			@Override
			public Result[] calculateSynchroResults(Event event, Award[] awards,
					int awardCount, DD dd) {
				return FINA2013.calculateSynchroResults(event, awards, awardCount, dd);
			}

			@Override
			public DiveNumber parseDive(String dive) {
				return FINA2013.parseDive(dive);
			}

			@Override
			public String toString(DiveNumber diveNumber) {
				return FINA2013.toString(diveNumber);
			}
		}
		
		/**
		 * Forwards every method unchanged to the static FINA2015 methods.
		 */
		private static final class FINA2015Impl implements FINA {
			@Override
			public int getVersion() {
				return 2015;
			}

			@Override
			public DD calculateDD(DiveNumber dive, Height height) {
				return FINA2015.calculateDD(dive, height);
			}

			@Override
			public DD combineSynchroDD(DD dd1, DD dd2) {
				return FINA2015.combineSynchroDD(dd1, dd2);
			}

			@Override
			public boolean checkJudges(Event event, boolean panelled, int countA, int countB) {
				return FINA2015.checkJudges(event, panelled, countA, countB);
			}

			@Override
			public Award[] calculateEffectiveAwards(Event event, Dive dive) {
				return FINA2015.calculateEffectiveAwards(event, dive);
			}

			@Override
			public Result calculateSum(Event event, Award[] awards, int awardCount, boolean sumAllFor3) {
				return FINA2015.calculateSum(event, awards, awardCount, sumAllFor3);
			}
			
			@Override
			public Result[] calculateSynchroResults(Event event, Award[] awards,
					int awardCount, DD dd) {
				return FINA2015.calculateSynchroResults(event, awards, awardCount, dd);
			}

			@Override
			public DiveNumber parseDive(String dive) {
				return FINA2015.parseDive(dive);
			}

			@Override
			public String toString(DiveNumber diveNumber) {
				return FINA2015.toString(diveNumber);
			}
		}
		
		/**
		 * Forwards every method unchanged to the static FINA2017 methods.
		 */
		private static final class FINA2017Impl implements FINA {
			@Override
			public int getVersion() {
				return 2017;
			}

			@Override
			public DD calculateDD(DiveNumber dive, Height height) {
				return FINA2017.calculateDD(dive, height);
			}

			@Override
			public DD combineSynchroDD(DD dd1, DD dd2) {
				return FINA2017.combineSynchroDD(dd1, dd2);
			}

			@Override
			public boolean checkJudges(Event event, boolean panelled, int countA, int countB) {
				return FINA2017.checkJudges(event, panelled, countA, countB);
			}

			@Override
			public Award[] calculateEffectiveAwards(Event event, Dive dive) {
				return FINA2017.calculateEffectiveAwards(event, dive);
			}

			@Override
			public Result calculateSum(Event event, Award[] awards, int awardCount, boolean sumAllFor3) {
				return FINA2017.calculateSum(event, awards, awardCount, sumAllFor3);
			}
			
			@Override
			public Result[] calculateSynchroResults(Event event, Award[] awards,
					int awardCount, DD dd) {
				return FINA2017.calculateSynchroResults(event, awards, awardCount, dd);
			}

			@Override
			public DiveNumber parseDive(String dive) {
				return FINA2017.parseDive(dive);
			}

			@Override
			public String toString(DiveNumber diveNumber) {
				return FINA2017.toString(diveNumber);
			}
		}
	}
	
	/**
	 * DD for one dive number at one height; the rulesets pass on a null result as an unknown DD.
	 */
	DD calculateDD(DiveNumber dive, Height height);
	/**
	 * Merges the two divers' DDs of a synchro dive into the DD used for scoring.
	 */
	DD combineSynchroDD(DD dd1, DD dd2);
	/**
	 * Validates the judge panel: whether it is panelled and the A and B judge counts.
	 */
	boolean checkJudges(Event event, boolean panelled, int countA, int countB);
	/**
	 * Returns one entry per award slot on the dive, after the version's caps and penalties.
	 */
	Award[] calculateEffectiveAwards(Event event, Dive dive);
	/**
	 * Sums the first awardCount effective awards. The rulesets pass judge count A as the count,
	 * and sumAllFor3 selects how a three-judge panel is summed.
	 */
	Result calculateSum(Event event, Award[] awards, int awardCount, boolean sumAllFor3);
	/**
	 * Produces several synchro results from the awards and a given DD rather than the DD on the
	 * dive.
	 */
	Result[] calculateSynchroResults(Event event, Award[] awards, int awardCount, DD dd);
	/**
	 * Parses text into a DiveNumber; toString below formats one back to text for this version.
	 */
	DiveNumber parseDive(String dive);
	String toString(DiveNumber diveNumber);
}
