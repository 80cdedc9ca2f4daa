/*
 * Holds static scoring helpers for the 2005 FINA rules: averaging two synchro DDs, validating
 * judge panel size and makeup, capping awards, and summing them. Effective awards are produced
 * first, by capping each award at a maximum and subtracting a penalty, with a synchro rule that
 * can zero every award. Those awards are then summed with the highest and lowest dropped, in
 * groups that depend on the judge count. Judge slots are matched to judge types through
 * event.getJudgeType by index.
 */
package raltavio.competition.fina;

import raltavio.competition.Award;
import raltavio.competition.AwardSum;
import raltavio.competition.DD;
import raltavio.competition.Dive;
import raltavio.competition.Event;
import raltavio.competition.Result;
import raltavio.competition.SyncroDive;

public class FINA2005 {
    
    /**
     * Averages two DD values and rounds a half upward, returning null if either is missing.
     */
    public static DD combineSynchroDD(DD dd1, DD dd2) {
        if (dd1 != null && dd2 != null) {
            int v = dd1.getValue() + dd2.getValue();
            // Even sums halve exactly. For odd sums, for example 25 + 32 = 57, this gives (57 >>
            // 1) + 1 = 29, passed on as DD(2, 9) through v / 10 and v % 10.
            if ((v & 1) == 0) {
                v >>= 1;
            } else {
                v = (v >> 1)+1;
            }
            return new DD(v / 10, v % 10);
        } else {
            return null;
        }
    }
    
    public static boolean checkJudges(Event event, boolean panelled, int countA, int countB) {
        // A panelled event needs as many B judges as A judges before any size check.
        if (panelled && countA != countB) return false;
        if (event.isSyncro()) {
            // Syncro panels must have 7 or 9 judges. The check then passes only if exactly two of
            // those slots are type A and exactly two are type B.
            if (countA != 7 && countA != 9) {
                return false;
            }
            int na = 0, nb = 0, ns = 0;
            for (int i = 0; i < countA; i++) {
                switch (event.getJudgeType(i)) {
                case SYNCRO: ns++; break;
                case A: na++; break;
                case B: nb++; break;
                default: break;
                }
            }
            return (na == 2 && nb == 2);
        } else {
            // Individual events accept 3, 5 or 7 judges.
            return countA == 3 || countA == 5 || countA == 7;
        }
    }
    
    /**
     * The award is first clamped to max, then reduced by the penalty, with the result never below
     * ZERO. For example, 8.5 with max 7.0 and penalty 2.0 gives 7.0, then 5.0. An award equal to
     * the penalty becomes ZERO because the comparison is strictly greater.
     */
    private static Award capAward(Award a, Award max, Award penalty) {
        if (a.compareTo(max) > 0)
            a = max;
        if (!penalty.isZero()) {
            if (a.compareTo(penalty) > 0)
                a = a.substract(penalty);
            else
                a = Award.ZERO;
        }
        return a;
    }
    
    /**
     * The result has the same length as the dive's awards, and null slots stay null. For syncro
     * events the dive must be a SyncroDive, or the cast fails.
     */
    public static Award[] calculateEffectiveAwards(Event event, Dive dive) {
        Award[] awards = dive.getAwards();
        Award[] rv = new Award[awards.length];
        if (event.isSyncro()) {
            Award max1 = dive.getMaxAward(), penalty1 = dive.getPenalty();
            Award max2 = ((SyncroDive)dive).getMaxAward2(), penalty2 = ((SyncroDive)dive).getPenalty2();
            boolean zero_s = true, zero_a = true, zero_b = true;
            for (int i = 0; i < awards.length; i++) {
                Award a = awards[i];
                if (a != null) {
                    Award max, penalty;
                    switch (event.getJudgeType(i)) {
                    // Syncro judges are capped at TEN with no penalty. A judges use the first
                    // diver's max and penalty, and B judges use the second diver's. Any other
                    // judge type throws IllegalArgumentException.
                    case SYNCRO: max = Award.TEN; penalty = Award.ZERO; break;
                    case A: max = max1; penalty = penalty1; break;
                    case B: max = max2; penalty = penalty2; break;
                    default: throw new IllegalArgumentException();
                    }
                    // Tracks, per judge type, whether every raw award (before capping) was ZERO. A
                    // type with no non-null awards keeps its flag true.
                    switch (event.getJudgeType(i)) {
                    case SYNCRO: zero_s &= a.equals(Award.ZERO); break;
                    case A: zero_a &= a.equals(Award.ZERO); break;
                    case B: zero_b &= a.equals(Award.ZERO); break;
                    default: break;
                    }
                    rv[i] = capAward(a, max, penalty);
                }
            }
            // If any one judge group gave all zeros, every present award is set to ZERO.
            if (zero_s || zero_a || zero_b) {
                for (int i = 0; i < awards.length; i++) {
                    if (rv[i] != null) 
                        rv[i] = Award.ZERO;
                }
            }
        } else {
            Award max = dive.getMaxAward(), penalty = dive.getPenalty();
            for (int i = 0; i < awards.length; i++) {
                Award a = awards[i];
                if (a != null) {
                    rv[i] = capAward(a, max, penalty);
                }
            }
        }
        return rv;
    }
    
    /**
     * Returns an empty sum for counts other than 3, 5 or 7 on individual events. findMaximum and
     * findMinimum return indices, which are compared with the loop index.
     */
    public static Result calculateSum(Event event, Award[] awards, int awardCount, boolean sumAllFor3) {
        AwardSum summer = new AwardSum();
        if (event.isSyncro()) {
            Award[] tech = new Award[4];
            Award[] syncro = new Award[awardCount - 4];
            int ti = 0, si = 0;
            // Non-syncro judges fill the four-slot tech array in order, so more than four of them
            // would overflow it. Syncro judges fill the remaining awardCount - 4 slots.
            for (int i = 0; i < awardCount; i++) {
                switch (event.getJudgeType(i)) {
                case SYNCRO:
                    syncro[si++] = awards[i]; 
                    break;
                default:
                    tech[ti++] = awards[i]; 
                    break;
                }
            }
            int max, min;
            
            // First sum technical awards, then sync
            max = Award.findMaximum(tech, 4);
            min = Award.findMinimum(tech, 4);
            // Two of the four technical awards are counted, the highest and lowest being skipped.
            for (int i = 0; i < 4; i++) {
                if (i != max && i != min && tech[i] != null) {
                    summer.add(tech[i]);
                }
            }
            
            // With 7 judges all three syncro awards are counted. With 9, the highest and lowest of
            // the five are dropped, leaving three.
            if (awardCount == 7) {
                max = min = -1;
            } else {
                max = Award.findMaximum(syncro, 5);
                min = Award.findMinimum(syncro, 5);
            }
            for (int i = 0; i < syncro.length; i++) {
                if (i != max && i != min && syncro[i] != null) {
                    summer.add(syncro[i]);
                }
            }
        } else if (awardCount == 3) {
            // Take results from 3 judges
            if (sumAllFor3) { // sum all three awards
                // Counts all three awards; for example 6.0, 6.5 and 7.0 sum to 19.5. The other
                // branch keeps only the middle award, 6.5.
                for (int i = 0; i < 3; i++) {
                    if (awards[i] != null) {
                        summer.add(awards[i]);
                    }
                }
            } else {
                int max = Award.findMaximum(awards, 3);
                int low = Award.findMinimum(awards, 3);
                for (int i = 0; i < 3; i++) {
                    if (i != max && i != low && awards[i] != null)
                        summer.add(awards[i]);
                }
            }
        } else if (awardCount == 5) {
            // Take counted results from 5 judges
            int max = Award.findMaximum(awards, awardCount);
            int low = Award.findMinimum(awards, awardCount);
            // For example, five awards 6.0, 6.5, 7.0, 7.0 and 8.0 drop 8.0 and 6.0, leaving 20.5.
            for (int i = 0; i < awardCount; i++) {
                if (i != max && i != low && awards[i] != null) {
                    summer.add(awards[i]);
                }
            }
        } else if (awardCount == 7) {
            // Take counted results from 7 judges
            int max = Award.findMaximum(awards, awardCount);
            int low = Award.findMinimum(awards, awardCount);
            // Same rule for seven judges: five awards are counted.
            for (int i = 0; i < awardCount; i++) {
                if (i != max && i != low && awards[i] != null) {
                    summer.add(awards[i]);
                }
            }
        }
        return summer.toResult(true);
    }
    
}
