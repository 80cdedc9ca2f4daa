package raltavio.raltavio;

import raltavio.competition.Series;

/**
 * An immutable class that is used to encode the essential features of a
 * competition event: its type (team event, syncro, etc), its scoring system,
 * its phase and the series of dives to perform. It can be converted into a
 * Series object.
 */
public class EventFormat {
    /**
     * Scoring-system value for rulesets that do not select one; the two-argument constructor uses
     * it.
     */
    public static final int TYPE_NONE = 0;
    /**
     * The final phase is marked by 0xffff (65535), kept apart from PHASE_FIRST at 0.
     */
    public static final int PHASE_FINAL = 0xffff;
    public static final int PHASE_FIRST = 0;

    /**
     * The dive series encoded as a bit field. This field binds to {@link #eventType}
     * to find the maximum series length.
     *
     * @see {@link SeriesBits#getSeriesBits(Series)} for the encoding.
     */
    public final int series;
    /**
     * This ruleset-dependant field is used to select a particular scoring system
     * within a ruleset. For rulesets that don't need a scoring system, it should be
     * set to {@link #TYPE_NONE}.
     */
    public final int type;
    /**
     * Indicates the competition phase, e.g. {@link #PHASE_FIRST} or
     * {@link #PHASE_FINAL}.
     */
    public final int phase;
    public final EventType eventType;

    public EventFormat(int series, int type, int phase, EventType eventType) {
        this.series = series;
        this.type = type;
        this.phase = phase;
        this.eventType = eventType;
    }

    /**
     * Shortcut for formats with no scoring system, starting in the first phase.
     */
    public EventFormat(int series, EventType eventType) {
        this.series = series;
        this.type = TYPE_NONE;
        this.phase = PHASE_FIRST;
        this.eventType = eventType;
    }

    /**
     * Derives every field from an API Series; EventType.valueOf throws IllegalArgumentException
     * for a series type it does not map.
     */
    public EventFormat(Series series) {
        this.eventType = EventType.valueOf(series.getType());
        this.series = SeriesBits.getSeriesBits(series);
        this.type = series.getSystemId();
        this.phase = series.getPhaseId();
    }

    /**
     * Two formats are equal only when all four fields match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof EventFormat) {
            EventFormat other = (EventFormat) obj;
            if (this.series == other.series) {
                if (this.type == other.type) {
                    if (this.phase == other.phase) {
                        if (this.eventType == other.eventType) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses only series and phase, so formats that differ just in type or eventType share a hash;
     * this stays consistent with equals. Example: series 0x5, phase 1 gives 5*31+1 = 156.
     */
    @Override
    public int hashCode() {
        return series * 31 + phase;
    }

    /**
     * Reverse of the Series constructor: builds a Series of the matching API type and copies
     * scoring system, phase and series bits into it.
     */
    public Series toSeries() {
        Series s = new Series(eventType.apiType);
        s.setSystemId(type);
        s.setPhaseId(phase);
        SeriesBits.toSeries(series, s);
        return s;
    }

    /**
     * Series bits print in hexadecimal, e.g. NORMAL:1f:0:0 for series 31 with no scoring system in
     * the first phase.
     */
    @Override
    public String toString() {
        return eventType + ":" + Integer.toString(series, 16) + ":" + type + ":" + phase;
    }
}
