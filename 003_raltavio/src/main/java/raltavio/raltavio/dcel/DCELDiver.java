/*
 * Presents a diver entry to DCEL scripts. Syncro and Position are copied at construction, while
 * Event, Participant and the result getters ask the diver or its controller on each call.
 */
package raltavio.raltavio.dcel;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Participant;

/**
 * Wrapper for a diver: one entry of an event, of one or more participants.
 */
public class DCELDiver
{
    private final CompetitionCtrl cc;
    final Diver d;

    public final Boolean Syncro;
    public final Integer Position;

    DCELDiver(CompetitionCtrl cc, Diver d, boolean syncro) {
        this.cc = cc;
        this.d = d;
        Syncro = syncro;
        Position = d.getPosition();
    }

    /**
     * Each call builds a new event wrapper, so scripts compare events with Equals rather than by
     * identity.
     */
    public DCELEvent Event() {
        return new DCELEvent(cc, cc.getDiverCtrl().getEvent(d));
    }

    public int getResult() {
        return d.getResult();
    }

    public int getStartPoints() {
        return d.getStartPoints();
    }

    public int getRank() {
        return d.getRank();
    }

    public DCELPtcpn Participant(Integer n) {
        Participant p = cc.getDiverCtrl().getParticipant(d, n);
        // Returns null when the controller finds no participant for n.
        return p == null ? null : new DCELPtcpn(cc, p);
    }

    /**
     * Two wrappers are equal when their divers have the same primary key, even as distinct
     * objects; any other argument, null included, gives false.
     */
    public Boolean Equals(Object other) {
        if (other instanceof DCELDiver) {
            return d.getPk().equals(((DCELDiver) other).d.getPk());
        }
        return false;
    }
}
