/*
 * Presents an event to DCEL scripts. The public fields are copies of the event's values taken at
 * construction, while getDate and DiverIterator read from the event and its controller when
 * called.
 */
package raltavio.raltavio.dcel;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;

/**
 * Wrapper for an event.
 */
public class DCELEvent
{
    private final CompetitionCtrl cc;
    final Event e;

    public final Boolean Syncro;
    public final Integer Series;
    public final Integer Type;
    public final Integer Phase;
    public final String Name;
    public final Integer SyncroJudges;
    public final Integer TechJudges;

    DCELEvent(CompetitionCtrl cc, Event e) {
        this.cc = cc;
        this.e = e;
        Syncro = e.isSyncro();
        Series = e.getSeries();
        Type = e.getCupType();
        Phase = e.getPhase();
        Name = e.getPhaseName();
        SyncroJudges = e.getSyncroJudges();
        TechJudges = e.getTechJudges();
    }

    public DCELDate getDate() {
        return new DCELDate(e.getStartTime());
    }

    /**
     * Each call starts a new pass over the event's divers and wraps each diver with this event's
     * syncro flag.
     */
    public DCELIterator<Diver> DiverIterator() {
        return new DCELIterator<Diver>(cc.getEventCtrl().getDivers(e),
            diver -> new DCELDiver(cc, diver, e.isSyncro()));
    }

    /**
     * Equal when both wrap events with the same primary key; any other argument gives false.
     */
    public Boolean Equals(Object other) {
        if (other instanceof DCELEvent) {
            return e.getPk().equals(((DCELEvent) other).e.getPk());
        }
        return false;
    }
}
