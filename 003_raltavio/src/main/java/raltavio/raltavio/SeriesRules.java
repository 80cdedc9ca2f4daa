/*
 * Declares what a ruleset implementation provides to the rest of the program: names for series,
 * phases, types and dive lists, round and limit figures, checks on divers and dive lists, and
 * difficulty, dive score and award calculations for an Event or EventFormat. Beside it sit small
 * value holders with only final fields, used in the lists these methods return. SeriesSpec,
 * TypeSpec and DiveListType compare by their int codes, not by the display name their toString
 * returns. DiverStatus and DiverStatus2 give check outcomes fixed int codes. CheckResult joins
 * them into one localized message, and its valueOf converts the competition package's
 * DiverCheckResult into this form.
 */
package raltavio.raltavio;

import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.DiveList;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public interface SeriesRules {

    public Ruleset getRuleset();

    public List<SeriesSpec> getSeriesList();

    public boolean isSeriesKnown(EventFormat series);

    public String getSeriesName(EventFormat series);

    public String getSeriesName(Event event);

    public String getPhaseName(EventFormat series);

    public String getPhaseName(Event event);

    /**
     * msg_phase is a boxed Integer, so callers may pass null.
     */
    public String getPhaseGroupName(Event event, Integer msg_phase);

    public String getTypeName(Event series);

    public List<TypeSpec> getSeriesTypes(Event event);

    public List<PhaseSpec> getSeriesPhases(Event event);

    public List<Property> getEventProperties(Event event);

    public Object getEventProperty(Event event, int property);

    public List<Property> getDiverProperties(Event event, Diver diver);

    public Object getDiverProperty(Event event, Diver diver, int property);

    public int[] calculateEffectiveJudges(Event event, Dive dive);

    public String getDiveString(Event event, Dive dive, int type);

    public String getDiveLongString(Event event, Dive dive, int type);

    public int getSeriesRounds(Event event);

    public int getSeriesRounds(EventFormat series);

    public int getSeriesDivesPerRound(Event event);

    public int getSeriesUnlimited(Event event);

    public int getSeriesLimited(Event event);

    public int getSeriesUnlimited(EventFormat series);

    public int getSeriesLimited(EventFormat series);

    public int getSeriesDDLimit(Event event);

    public int getSeriesQualify(Event event);

    public int getSeriesMinAge(Event event);

    public int getSeriesMaxAge(Event event);

    public int getSeriesPrintOrder(Event event);

    public int getSeriesLimitedMask(Event series);

    public int getSeriesLimitedMask(EventFormat series);

    public DiveHeight getSeriesHeight(Event series);

    public DiveDescr parseDiveString(Event series, Dive dive, String str);

    public String getResultClass(Event series, Diver diver);

    public String getDiveListName(Event event, int dive_list_type);

    public List<DiveListType>getDiveListTypes(Event event);

    public boolean hasSimpleResults(Event event);

    public void calculateDD(Event event, Dive dive, int[] array);

    public void calculateDive(Event event, Dive dive, int[] array);

    /**
     * The returned CheckResult reports success through isValid and its text through
     * toString(Locale).
     */
    public CheckResult checkDiver(Event event, Diver diver);

    public CheckResult checkDiveList(Event event, Diver diver, DiveList dive_list);

    public List<DiveListDive> getDiveList(Event event);

    public void setEventProperty(Event event, int property);

    public void setDiverProperty(Event event, Diver diver, int property);

    public boolean nextPhase(Event event);

    public boolean checkJudges(Event event);

    public int getDiverDifference(Event event, Diver diver1, Diver diver2);

    public int[] analyseSyncroResults(Event event, Dive dive);

    public int calculateAwardResult(Event event, int award_type, int points);

    public int calculateTechnicalAwardResult(Event event, int award_type, int points);

    public int calculateSyncroAwardResult(Event event, int award_type, int points);

    public boolean isPhaseResultSignificant(EventFormat series, int phase);

    public int getDiveListTypeOfPhase(EventFormat series, int phase);

    public String getResultsLinkId(Event event);


    /**
     * Identifies a series by event type and series code, with a name used only for display.
     */
    public static class SeriesSpec {
        public final EventType type;
        public final int series;
        public final String name;

        public SeriesSpec(EventType type, int series, String name) {
            this.type = type;
            this.series = series;
            this.name = name;
        }

        /**
         * Equality uses type and series but not name, so specs that differ only in name are equal;
         * a null argument fails instanceof and gives false.
         */
        public boolean equals(Object obj) {
            if (obj instanceof SeriesSpec) {
                final SeriesSpec that = (SeriesSpec) obj;
                return this.type == that.type && this.series == that.series;
            } else {
                return false;
            }
        }

        /**
         * Hashing on series alone stays consistent with equals, since equal specs share series;
         * specs that differ only by type simply share a hash.
         */
        public int hashCode() {
            return series;
        }

        /**
         * String conversion gives the display name, not the codes that decide equality.
         */
        public String toString() {
            return name;
        }
    }

    public static class TypeSpec {
        public final int type;
        public final String name;

        /**
         * The id argument is stored as type, which alone decides equals and hashCode.
         */
        public TypeSpec(int id, String name) {
            this.type = id;
            this.name = name;
        }

        public int hashCode() {
            return type;
        }

        public boolean equals(Object obj) {
            if (obj instanceof TypeSpec) {
                return this.type == ((TypeSpec)obj).type;
            }
            return false;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * With no equals or hashCode of its own, two PhaseSpec objects are equal only when they are
     * the same instance.
     */
    public static class PhaseSpec {
        public final int phase;
        public final String name;
        public final int group;

        public PhaseSpec(int phase, String name, int group) {
            this.phase = phase;
            this.name = name;
            this.group = group;
        }
    }

    /**
     * Equality and hash rest on type only; name serves for display.
     */
    public static class DiveListType {
        public final int type;
        public final String name;

        public DiveListType(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public int hashCode() {
            return type;
        }

        public boolean equals(Object obj) {
            if (obj instanceof DiveListType) {
                final DiveListType that = (DiveListType) obj;
                return that.type == this.type;
            }
            return false;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Dive, height and DD are held as ready-made strings; the diverNumber argument is stored in
     * the diver field.
     */
    public static class DiveListDive {
        public final int diver;
        public final int diveNumber;
        public final String dive;
        public final String height;
        public final String dd;

        public DiveListDive(int diverNumber, int diveNumber, String dive, String height, String dd) {
            this.diver = diverNumber;
            this.diveNumber = diveNumber;
            this.dive = dive;
            this.height = height;
            this.dd = dd;
        }
    }

    /**
     * Each constant carries an int code from 0 to 5 that valueOf(int) maps back to it.
     */
    public static enum DiverStatus {
        ERROR(0),
        OK(1),
        INVALID_DIVELIST(2),
        TOO_HIGH_DD(3),
        ILLEGAL_AGE(4),
        INVALID_GENDER(5);

        public final int value;

        DiverStatus(int value) {
            this.value = value;
        }

        /**
         * Overloads the compiler-generated valueOf(String) with a lookup by code through a linear
         * scan of values(); for example 3 gives TOO_HIGH_DD, and any code outside 0..5 throws
         * IllegalArgumentException.
         */
        public static DiverStatus valueOf(int value) {
            for (DiverStatus ds : values()) {
                if (ds.value == value) {
                    return ds;
                }
            }
            throw new IllegalArgumentException(value + ": invalid diver status");
        }

    }

    /**
     * Detail codes for an invalid dive list, numbered 1 to 15; 0 is kept for no detail.
     */
    public static enum DiverStatus2 {
        TOO_MANY_DIVES(1),
        TOO_FEW_DIVES(2),
        TOO_FEW_GROUPS(3),
        TOO_FEW_GROUPS_LIMITED(4),
        TOO_FEW_GROUPS_UNLIMITED(5),
        SAME_DIVES(6),
        TOO_HIGH(7),
        INVALID_HEIGHT(8),
        SYNCRO_TWISTS(9),
        SYNCRO_SOMERSAULTS(10),
        SYNCRO_POSITION(11),
        SYNCRO_NO_FORWARD(12),
        SYNCRO_NO_BACKWARD(13),
        SYNCRO_NO_BOTH(14),
        SYNCRO_INCOMPATIBLE(15);

        public final int value;

        DiverStatus2(int value) {
            this.value = value;
        }

        /**
         * Code 0 returns null instead of throwing, matching the null status2 a CheckResult holds
         * when there is no detail; any other unknown code throws IllegalArgumentException.
         */
        public static DiverStatus2 valueOf(int value) {
            if (value == 0) {
                return null;
            }
            for (DiverStatus2 ds : values()) {
                if (ds.value == value) {
                    return ds;
                }
            }
            throw new IllegalArgumentException(value + ": invalid dive list status");
        }

        /**
         * Uses the JVM default locale; call toString(Locale) for a specific language.
         */
        public String toString() {
            return toString(Locale.getDefault());
        }

        public String toString(Locale locale) {
            ResourceBundle strings = Raltavio.getStrings(locale);
            // The twist, somersault, position and incompatible synchro cases share one message.
            // Every constant has a case, so default is reached only by a constant not listed here.
            switch (this) {
                case TOO_MANY_DIVES:
                    return strings.getString("invalid_divelist.too_many_dives");
                case TOO_FEW_DIVES:
                    return strings.getString("invalid_divelist.too_few_dives");
                case TOO_FEW_GROUPS:
                    return strings.getString("invalid_divelist.too_few_groups");
                case TOO_FEW_GROUPS_LIMITED:
                    return strings.getString("invalid_divelist.too_few_groups_l");
                case TOO_FEW_GROUPS_UNLIMITED:
                    return strings.getString("invalid_divelist.too_few_groups_u");
                case SAME_DIVES:
                    return strings.getString("invalid_divelist.same_dives");
                case TOO_HIGH:
                    return strings.getString("invalid_divelist.too_high");
                case INVALID_HEIGHT:
                    return strings.getString("invalid_divelist.invalid_height");
                case SYNCRO_TWISTS:
                case SYNCRO_SOMERSAULTS:
                case SYNCRO_POSITION:
                case SYNCRO_INCOMPATIBLE:
                    return strings.getString("invalid_divelist.syncro_incompatible");
                case SYNCRO_NO_FORWARD:
                    return strings.getString("invalid_divelist.syncro_no_fwd");
                case SYNCRO_NO_BACKWARD:
                    return strings.getString("invalid_divelist.syncro_no_back");
                case SYNCRO_NO_BOTH:
                    return strings.getString("invalid_divelist.syncro_no_both");
                default:
                    return strings.getString("check.invalid_divelist");
            }
        }
    }


    /**
     * Outcome of a diver or dive-list check: a main status, an optional detail, the dive concerned
     * and optional text.
     */
    public static class CheckResult {
        public final DiverStatus status;
        public final DiverStatus2 status2;
        public final int diveNumber;
        public final String statusString;

        /**
         * The two shorter constructors leave status2 null and diveNumber -1.
         */
        public CheckResult(DiverStatus status) {
            this.status = status;
            this.status2 = null;
            this.diveNumber = -1;
            this.statusString = null;
        }

        public CheckResult(DiverStatus status, String str) {
            this.status = status;
            this.status2 = null;
            this.diveNumber = -1;
            this.statusString = str;
        }

        public CheckResult(DiverStatus status, DiverStatus2 status2, int diveNumber, String str) {
            this.status = status;
            this.status2 = status2;
            this.diveNumber = diveNumber;
            this.statusString = str;
        }

        /**
         * Only OK counts as valid; ERROR and every failure status are invalid, and isInvalid
         * always returns the opposite.
         */
        public boolean isValid() {
            return status == DiverStatus.OK;
        }

        public boolean isInvalid() {
            return status != DiverStatus.OK;
        }

        public String toString() {
            return toString(Locale.getDefault());
        }

        /**
         * Returns null for OK, so callers must expect null text; ERROR falls back to an empty
         * string when it has no text.
         */
        public String toString(Locale locale) {
            ResourceBundle strings = Raltavio.getStrings(locale);
            switch (this.status) {
                case ERROR:
                    return statusString != null ? statusString : "";
                case OK:
                    return null;
                case INVALID_DIVELIST:
                    String rv;
                    // A detail wins. Without one, statusString is used unless it is null or empty,
                    // in which case the generic invalid-divelist text is.
                    if (status2 != null) {
                        rv = status2.toString(locale);
                    } else if (statusString == null || statusString.isEmpty()) {
                        rv = strings.getString("check.invalid_divelist");
                    } else {
                        rv = statusString;
                    }
                    // A nonzero dive number adds a suffix from a bundle format pattern; diveNumber
                    // 4 appends " (", that pattern filled with 4, and ")".
                    if (diveNumber != 0) {
                        rv += " (" + String.format(strings.getString("invalid_divelist.dive"), diveNumber) + ")";
                    }
                    return rv;
                // TOO_HIGH_DD and ILLEGAL_AGE always use fixed bundle text whatever statusString
                // holds, while INVALID_GENDER prefers statusString when it is present.
                case TOO_HIGH_DD:
                    return strings.getString("check.too_high_dd");
                case ILLEGAL_AGE:
                    return strings.getString("check.illegal_age");
                case INVALID_GENDER:
                    return statusString != null ? statusString : strings.getString("check.invalid_gender");
                default:
                    return null;
            }
        }

        /**
         * A null result counts as OK. Each listed competition status maps to a DiverStatus, and
         * the dive-list ones also carry the dive number and reason, most with a DiverStatus2
         * detail. A status not listed throws IllegalStateException with its name.
         */
        public static CheckResult valueOf(raltavio.competition.Ruleset.DiverCheckResult res) {
            if (res == null) {
                return new CheckResult(DiverStatus.OK);
            }
            switch (res.status) {
                case OK:
                    return new CheckResult(DiverStatus.OK);
                case INVALID_AGE:
                    return new CheckResult(DiverStatus.ILLEGAL_AGE, res.reason);
                case INVALID_GENDER:
                    return new CheckResult(DiverStatus.INVALID_GENDER, res.reason);

                // Plain INVALID_DIVELIST keeps status2 null, so toString shows the reason or, if
                // that is empty, the generic text.
                case INVALID_DIVELIST:
                    return new CheckResult(DiverStatus.INVALID_DIVELIST, null, res.diveNumber, res.reason);
                // Exceeding the DD limit becomes TOO_HIGH_DD with no detail, so toString shows
                // only the fixed too-high-DD text.
                case INVALID_DIVELIST_EXCEEDS_DD_LIMIT:
                    return new CheckResult(DiverStatus.TOO_HIGH_DD, null, res.diveNumber, res.reason);
                case INVALID_DIVELIST_TOO_FEW_DIVES:
                    return new CheckResult(DiverStatus.INVALID_DIVELIST, DiverStatus2.TOO_FEW_DIVES, res.diveNumber, res.reason);
                case INVALID_DIVELIST_TOO_MANY_DIVES:
                    return new CheckResult(DiverStatus.INVALID_DIVELIST, DiverStatus2.TOO_MANY_DIVES, res.diveNumber, res.reason);
                case INVALID_DIVELIST_SAME_DIVE:
                    return new CheckResult(DiverStatus.INVALID_DIVELIST, DiverStatus2.SAME_DIVES, res.diveNumber, res.reason);
                case INVALID_DIVELIST_WRONG_HEIGHT:
                    return new CheckResult(DiverStatus.INVALID_DIVELIST, DiverStatus2.INVALID_HEIGHT, res.diveNumber, res.reason);
                case INVALID_DIVELIST_TOO_FEW_GROUPS:
                    return new CheckResult(DiverStatus.INVALID_DIVELIST, DiverStatus2.TOO_FEW_GROUPS, res.diveNumber, res.reason);
                case INVALID_DIVELIST_TOO_FEW_LIMITED_GROUPS:
                    return new CheckResult(DiverStatus.INVALID_DIVELIST, DiverStatus2.TOO_FEW_GROUPS_LIMITED, res.diveNumber, res.reason);
                case INVALID_DIVELIST_TOO_FEW_UNLIMITED_GROUPS:
                    return new CheckResult(DiverStatus.INVALID_DIVELIST, DiverStatus2.TOO_FEW_GROUPS_UNLIMITED, res.diveNumber, res.reason);

                default:
                    throw new IllegalStateException(res.status.name());
            }
        }
    }

}
