/*
 * Wraps one diver's dive list for the dcel layer, giving indexed access to wrapped dives, the
 * owning diver and event, and a way to replace a dive. Type and Size are copied at construction,
 * and Size is the maximum number of dives allowed by the event type.
 */
package raltavio.raltavio.dcel;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.DiveCtrl;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.DiveList;

/**
 * Wrapper for a list of dives.
 */
public class DCELDiveList
{
    private final CompetitionCtrl cc;
    private final DiveList dl;

    public final Boolean Syncro;
    private final DCELDiver diver;

    public final Integer Type;
    public final Integer Size; // max # dives

    DCELDiveList(CompetitionCtrl cc, DiveList dl, boolean syncro, DCELDiver diver) {
        this.cc = cc;
        this.dl = dl;
        Syncro = syncro;
        this.diver = diver;
        Type = dl.getType();
        Size = cc.getDiverCtrl().getEvent(diver.d).getEventType().getMaxDives();
    }

    public DCELDiver Diver() {
        return diver;
    }

    public DCELEvent Event() {
        return diver.Event();
    }

    /**
     * Each call builds a new DCELDive; an index with no dive throws IllegalArgumentException
     * carrying the index.
     */
    public DCELDive Dives(Integer n) {
        Dive dive = cc.getDiveCtrl().getDive(dl, n);
        if (dive == null) {
            throw new IllegalArgumentException(n.toString());
        }
        return new DCELDive(cc, dive, Syncro);
    }

    public Boolean Equals(Object other) {
        if (other instanceof DCELDiveList) {
            return dl == ((DCELDiveList) other).dl;
        }
        return false;
    }

    public void SetImmutable(Boolean immutable) {
        cc.getDiveCtrl().setImmutable(dl, immutable);
    }

    /**
     * Only the default list reports the diver's result, and any other list gives 0; getStartPoints
     * follows the same rule.
     */
    public int getResult() {
        if (dl.isDefault()) {
            return diver.getResult();
        }
        else {
            return 0;
        }
    }

    public int getStartPoints() {
        if (dl.isDefault()) {
            return diver.getStartPoints();
        }
        else {
            return 0;
        }
    }

    public boolean SetDive(Integer n, DCELDive other) {
        DiveCtrl dc = cc.getDiveCtrl();
        Dive dive = dc.getDive(dl, n);
        if (dive == null) {
            throw new IllegalArgumentException(n.toString());
        }

        // Hands the other wrapper's dive to setDive for slot n, along with this diver and their
        // event; returns true when setDive returns a non-null value.
        return dc.setDive(dive, diver.d.getEvent(cc.getDiverCtrl()), diver.d, other.dive) != null;
    }
}
