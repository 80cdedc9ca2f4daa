package raltavio.raltavio;

/**
 * Plain mutable holder of counts; fields start at zero and are never validated.
 */
public class EventDuration {

    /** Number of events for one diver */
    public int nEvents;
    /** Number of divers at the same time (synchronized event) */
    public int nDivers;
    /** Number of rounds to dive */
    public int nRounds;
    /** Number of dives to perform at once */
    public int nDives;
}
