package raltavio.raltavio;

import raltavio.competition.Series;

/**
 * <tt>EventType</tt> is an enum that encapsulates the different families the
 * event belongs to. Events of a particular type differ with respect to the
 * number of judges and the maximum number of dives.
 * <dl>
 * <dt>{@link #NORMAL}</dt>
 * <dd>events that are dived by a single diver.</dd>
 * <dt>{@link #SYNCRO}</dt>
 * <dd>synchronized events.</dd>
 * <dt>{@link #TEAM}</dt>
 * <dd>team events.</dd>
 * </dl>
 */
public enum EventType {

    /**
     * Constructor arguments are the maximum dives, then the maximum judges, then the matching API
     * type.
     */
    NORMAL(11, 7, Series.Type.NORMAL),
    SYNCRO(6, 11, Series.Type.SYNCRO),
    TEAM(11, 7, Series.Type.TEAM),;

    private final int maxDives;
    private final int maxJudges;
    public final Series.Type apiType;

    private EventType(int maxDives, int maxJudges, Series.Type apiType) {
        this.maxDives = maxDives;
        this.maxJudges = maxJudges;
        this.apiType = apiType;
    }

    public int getMaxDives() {
        return maxDives;
    }

    public int getMaxJudges() {
        return maxJudges;
    }

    /**
     * Tests the event type to be for "single diver" events.
     *
     * @return true if the type is {@link #NORMAL}.
     */
    public boolean isSingleDiver() {
        return this == NORMAL;
    }

    /**
     * Largest judge count over all types; with the values above this is 11.
     */
    public static int getMaxJudgesAll() {
        int m = 0;
        for (EventType t : values()) {
            m = m > t.maxJudges ? m : t.maxJudges;
        }
        return m;
    }

    /**
     * Largest dive limit over all types; with the values above this is 11.
     */
    public static int getMaxDivesAll() {
        int m = 0;
        for (EventType t : values()) {
            m = m > t.maxDives ? m : t.maxDives;
        }
        return m;
    }

    /**
     * Maps the API type onto this enum. An API value not listed throws IllegalArgumentException
     * carrying its text; a null type throws NullPointerException from the switch.
     */
    public static EventType valueOf(Series.Type type) {
        switch (type) {
        case NORMAL:
            return NORMAL;
        case SYNCRO:
            return SYNCRO;
        case TEAM:
            return TEAM;
        }
        throw new IllegalArgumentException(String.valueOf(type));
    }
}
