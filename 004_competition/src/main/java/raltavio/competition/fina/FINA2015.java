/*
 * Provides the 2015 FINA rules: the static calls reuse FINA2013 for degree-of-difficulty lookup
 * and dive-number parsing and formatting, and FINA2009 for synchro DD, judge panels, effective
 * awards and sums. It also adds two dive-list validators on top of FINA2013.DiveValidator.
 * TeamDiveValidator counts dives per diver, per height class and DD20 assignment as each dive is
 * checked, and judges those totals in finish. MixedSyncroDiveValidator lets the two synchro divers
 * perform different but matching dives and limits how often each dive group is used. Both keep
 * state across calls, so one instance serves one list, with checkDive called for each dive in
 * order and finish called last.
 */
package raltavio.competition.fina;

import raltavio.competition.Award;
import raltavio.competition.DD;
import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Event;
import raltavio.competition.Height;
import raltavio.competition.Result;
import raltavio.competition.Ruleset;
import raltavio.competition.Series;
import raltavio.competition.SyncroDive;

import java.util.Locale;
import java.util.ResourceBundle;

public class FINA2015 {
    // flat API

    public static DD calculateDD(DiveNumber dive, Height height) {
        // DD values follow the FINA2013 tables unchanged.
        return FINA2013.calculateDD(dive, height);
    }

    public static DD combineSynchroDD(DD dd1, DD dd2) {
        // Synchro DD, judge checks, awards and sums are taken as is from FINA2009.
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

    // infrastructure

    public static abstract class TeamDiveValidator extends FINA2013.DiveValidator {

        private int diverACount; // dives assigned to diver A
        private int diverA3Count; // dives from 3m assigned to diver A
        private int diverAPlatformCount; // dives from heights other than 3m assigned to diver A
        private int diverBCount; // dives assigned to diver B
        private int diverB3Count; // dives from 3m assigned to diver B
        private int diverBPlatformCount; // dives from heights other than 3m assigned to diver B
        private int diverADD20Count; // number of dives with assigned DD20 for diver A
        private int diverBDD20Count; // number of dives with assigned DD20 for diver B
        /**
         * Starts at 0, which is diver A's id, but it is only compared at odd positions, after
         * position 0 has already set it.
         */
        private int prevDiveDiver; // diver id of the previous dive

        /**
         * Passes null where MixedSyncroDiveValidator passes the series height and the height
         * bounds; for team lists the height rule is the 1m exclusion in checkHeight.
         */
        public TeamDiveValidator(int diveCount, int requiredGroupsCount) {
            super(0, diveCount, requiredGroupsCount, null, null, null, null);
        }

        @Override
        protected int getRequiredUnlimitedGroupCount() {
            // No group needs to be used an unlimited number of times.
            return 0;
        }

        @Override
        protected boolean checkHeight(Dive dive) {
            Height h = dive.getHeight();
            // 1m is the only height rejected; 3m and every other height pass.
            if (h == Height.HEIGHT_1) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Subclasses decide which dives count as DD20; finish requires exactly one such dive per
         * diver.
         */
        protected abstract boolean isAssignedDD20(Dive dive);

        @Override
        public Ruleset.DiverCheckResult checkDive(Dive dive) {
            if (dive.isTeamSyncro()) {
                // Team-synchro dives are not allowed in this list; the position is reported
                // 1-based.
                return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, dive.getPosition() + 1, null);
            }

            Height h = dive.getHeight();
            // Diver id 0 is diver A and 1 is diver B; any other id rejects the dive. A 3m dive
            // counts toward that diver's 3m tally and any other height toward the platform tally.
            if (dive.getDiver() == 0) {
                diverACount++;
                if (h == Height.HEIGHT_3) {
                    diverA3Count++;
                } else {
                    diverAPlatformCount++;
                }
            } else if (dive.getDiver() == 1) {
                diverBCount++;
                if (h == Height.HEIGHT_3) {
                    diverB3Count++;
                } else {
                    diverBPlatformCount++;
                }
            } else {
                return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, dive.getPosition() + 1, null);
            }
            // Dives pair up as positions 0/1, 2/3 and 4/5, and the second dive of a pair must be
            // by the other diver. For example, A at position 0 and A again at position 1 fails,
            // reported as dive 2. This only works if dives arrive in position order.
            if (((dive.getPosition() & 1) == 1) && (prevDiveDiver == dive.getDiver())) {
                return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, dive.getPosition() + 1, null);
            }
            if (isAssignedDD20(dive)) {
                if (dive.getDiver() == 0) {
                    diverADD20Count++;
                } else {
                    diverBDD20Count++;
                }
            }

            // Recorded only after the dive passes the checks above, so a rejected dive does not
            // change the alternation state.
            prevDiveDiver = dive.getDiver();

            // The base validator runs its own per-dive checks last.
            return super.checkDive(dive);
        }

        @Override
        public Ruleset.DiverCheckResult finish() {
            // The team totals are checked only when the base result is OK, and failures carry no
            // dive position.
            Ruleset.DiverCheckResult result = super.finish();
            if (result.isOK()) {
                // Both divers need the same dive count, each needs at least one 3m and one
                // other-height dive, and each needs exactly one DD20 dive. Across both divers
                // there must be exactly three 3m dives and three from other heights. For example,
                // A with 3m, 10m, 10m and B with 3m, 3m, 10m passes the height rules.
                if (diverACount != diverBCount) {
                    result = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST);
                } else if (diverA3Count == 0) {
                    result = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST);
                } else if (diverAPlatformCount == 0) {
                    result = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST);
                } else if (diverB3Count == 0) {
                    result = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST);
                } else if (diverBPlatformCount == 0) {
                    result = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST);
                } else if (diverADD20Count != 1) {
                    result = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST);
                } else if (diverBDD20Count != 1) {
                    result = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST);
                } else if (diverA3Count + diverB3Count != 3) {
                    result = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST);
                } else if (diverAPlatformCount + diverBPlatformCount != 3) {
                    result = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST);
                }
            }

            return result;
        }
    }

    public static class MixedSyncroDiveValidator extends FINA2013.DiveValidator {
        /**
         * Counts uses per dive group across both divers, indexed by getDiveGroup and sized by the
         * number of available groups.
         */
        protected final int[] groupUseCount;
        protected Locale locale;

        public MixedSyncroDiveValidator(int diveCount, int requiredGroups, Series.Height height, Height minHeight, Height maxHeight) {
            super(0, diveCount, requiredGroups, null, height, minHeight, maxHeight);
            groupUseCount = new int[getAvailableGroupCount()];
            // Messages use the default locale until setLocale is called.
            locale = Locale.getDefault();
        }

        public void setLocale(Locale locale) {
            this.locale = locale;
        }

        private String getString(String key) {
            // The bundle is looked up on every call, so a later setLocale takes effect on the next
            // message.
            return ResourceBundle.getBundle("raltavio.competition.fina.strings", locale).getString(key);
        }

        @Override
        protected int getRequiredUnlimitedGroupCount() {
            return 0;
        }

        @Override
        protected boolean diveSeen(DiveNumber dn) {
            // A group outside the array is not counted, but the dive is still passed to the base
            // diveSeen.
            int group = getDiveGroup(dn);
            if (group >= 0 && group < groupUseCount.length) {
                groupUseCount[group]++;
            }
            return super.diveSeen(dn);
        }

        protected boolean isCompatible(DiveNumber d1, DiveNumber d2) {
            // Two dives match only if both are standard, they come from different groups, and they
            // share position, flying flag, somersault count and twist count. Two dives from the
            // same group never match.
            if (!d1.isStandard()) {
                return false;
            }
            if (!d2.isStandard()) {
                return false;
            }
            if (d1.getGroup() == d2.getGroup()) {
                return false;
            }
            if (d1.getPosition() != d2.getPosition()) {
                return false;
            }
            if (d1.isFlying() != d2.isFlying()) {
                return false;
            }
            if (d1.getSomersaults() != d2.getSomersaults()) {
                return false;
            }
            if (d1.getTwists() != d2.getTwists()) {
                return false;
            }
            return true;
        }

        @Override
        public Ruleset.DiverCheckResult checkDive(Dive dive) {
            // Every dive given here must be a SyncroDive, or the cast throws ClassCastException.
            SyncroDive sdive = (SyncroDive)dive;
            // Both divers must dive from the same height.
            if (sdive.getHeight() != sdive.getHeight2()) {
                return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, dive.getPosition() + 1, null);
            }
            // When the two dives are identical, no extra check is made. When they differ, the
            // second dive is also registered through diveSeen, which also counts its group, and a
            // repeat is reported as SAME_DIVE before compatibility is tested.
            if (!sdive.getDive().equals(sdive.getDive2())) {
                if (diveSeen(sdive.getDive2())) {
                    return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST_SAME_DIVE, dive.getPosition() + 1, null);
                }
                if (!isCompatible(sdive.getDive(), sdive.getDive2())) {
                    return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, dive.getPosition() + 1, getString("validation.syncro.incompatible_dives"));
                }
            }
            return super.checkDive(dive);
        }

        @Override
        public Ruleset.DiverCheckResult finish() {
            // No group may be used more than twice in the whole list. For example, a count of 3 at
            // index 1 yields the message for group 2, since the group number is shown 1-based.
            // Position 0 marks a list-wide error.
            for (int i = 0; i < groupUseCount.length; i++) {
                if (groupUseCount[i] > 2) {
                    return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, 0, String.format(getString("validation.syncro.group_used_too_many_times"), (i + 1)));
                }
            }
            return super.finish();
        }
    }
}
