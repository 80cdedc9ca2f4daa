/*
 * Provides the 2017 FINA rules as a set of static calls that each delegate unchanged to the
 * matching FINA2013 method (DD lookup and dive-number parsing and formatting) or FINA2009 method
 * (synchro DD, judge check, awards and sums). No validators of its own are shown here.
 */
package raltavio.competition.fina;

import raltavio.competition.Award;
import raltavio.competition.DD;
import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Event;
import raltavio.competition.Height;
import raltavio.competition.Result;

public class FINA2017 {
    // flat API

    public static DD calculateDD(DiveNumber dive, Height height) {
        // Tables from FINA2013.
        return FINA2013.calculateDD(dive, height);
    }

    public static DD combineSynchroDD(DD dd1, DD dd2) {
        // Scoring and judge rules from FINA2009.
        return FINA2009.combineSynchroDD(dd1, dd2);
    }

    public static boolean checkJudges(Event event, boolean panelled, int countA, int countB) {
        return FINA2009.checkJudges(event, panelled, countA, countB);
    }

    public static Award[] calculateEffectiveAwards(Event event, Dive dive) {
        return FINA2009.calculateEffectiveAwards(event, dive);
    }

    public static Result calculateSum(Event event, Award[] awards, int awardCount, boolean sumAllFor3) {
        return FINA2009.calculateSum(event, awards, awardCount, sumAllFor3);
    }

    public static Result[] calculateSynchroResults(Event event, Award[] awards, int awardCount, DD dd) {
        return FINA2009.calculateSynchroResults(event, awards, awardCount, dd);
    }

    public static DiveNumber parseDive(String dive) {
        return FINA2013.parseDive(dive);
    }

    public static String toString(DiveNumber diveNumber) {
        return FINA2013.toString(diveNumber);
    }

}
