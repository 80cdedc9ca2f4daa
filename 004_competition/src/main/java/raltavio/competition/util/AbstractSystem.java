/*
 * Base for systems that build a later phase of an event from an earlier one through the shared
 * CompetitionContext. Configuration flags set on it decide where a diver's dive list comes from: a
 * given list id, the preliminary phase, or a slice of the default list. getDiveList picks the
 * source, copyDives writes it into the new phase, and carryResult sets the new diver's start
 * points from the old diver's score.
 */
package raltavio.competition.util;

import raltavio.competition.CompetitionContext;
import raltavio.competition.Dive;
import raltavio.competition.Diver;
import raltavio.competition.Event;
import raltavio.competition.Result;
import raltavio.competition.SyncroDive;

public class AbstractSystem {
    /**
     * Every read and write of events, divers and dives goes through this context.
     */
    protected final CompetitionContext cc;
    protected boolean canUseDefaultDiveList;
    /**
     * defaultDiveListOffset and defaultDiveListCount select a slice of the default list. A count
     * of 0 means the whole list is used and the offset is ignored.
     */
    protected int defaultDiveListOffset;
    protected int defaultDiveListCount;
    protected boolean canUsePreliminaryDiveList;
    protected boolean carryResult;

    protected AbstractSystem(CompetitionContext cc) {
        this.cc = cc;
    }

    /**
     * With a list id, a list whose first dive is filled is returned directly. An empty list falls
     * back to the preliminary phase's list for the same first participant when allowed. If the
     * default list is disallowed, that list, or the empty one when there is no fallback, is
     * returned. Otherwise, and always when no id is given, the default list is used, and with no
     * id and no default allowed the call throws.
     */
    protected Dive[] getDiveList(Event event, Diver diver, Integer dlId) {
        Dive[] dives;
        if (dlId != null) {
            dives = cc.getDives(event, diver, dlId);
            // Only the first dive is tested, so the array must have at least one element.
            if (!dives[0].isEmpty()) {
                return dives;
            }
            if (canUsePreliminaryDiveList) {
                // Phase index 0 is read as the preliminary; a missing phase or diver keeps the
                // empty list.
                Event preliminary = cc.getPhase(event, 0);
                if (preliminary != null) {
                    Diver pdiver = cc.getDiver(cc.getParticipant1(diver), preliminary);
                    if (pdiver != null) {
                        dives = cc.getDives(preliminary, pdiver);
                    }
                }
            }
            // no default list: the preliminary list (if used), else the given one
            if (!canUseDefaultDiveList) {
                return dives;
            }
        }
        if (!canUseDefaultDiveList) {
            throw new IllegalStateException("can not use default dives, so dive list id must be specified");
        }
        dives = cc.getDives(event, diver);
        if (defaultDiveListCount > 0) {
            Dive[] rv = new Dive[defaultDiveListCount];
            // For example, offset 6 and count 6 copy dives 6 to 11; an offset plus count past the
            // array end makes arraycopy throw.
            System.arraycopy(dives, defaultDiveListOffset, rv, 0, defaultDiveListCount);
            dives = rv;
        }
        return dives;
    }

    /**
     * Copies dives into consecutive slots 0, 1, 2 and so on of the new diver, stopping at the
     * first empty dive. In syncro mode both the source and the target dives must be SyncroDive.
     */
    protected void copyDives(Dive[] dives, Event newEvent, Diver newDiver, boolean syncro) {
        int n = 0;
        for (Dive dive : dives) {
            if (dive.isEmpty()) {
                break;
            }
            Dive newDive = cc.getDive(newEvent, newDiver, n++);
            if (syncro) {
                cc.setDive(newEvent, newDiver, (SyncroDive)newDive, dive.getDive(), dive.getHeight(),
                        ((SyncroDive)dive).getDive2(), ((SyncroDive)dive).getHeight2());
            } else {
                cc.setDive(newEvent, newDiver, newDive, dive.getDive(), dive.getHeight());
            }
        }
    }

    public boolean getCanUseDefaultDiveList() {
        return canUseDefaultDiveList;
    }

    public void setCanUseDefaultDiveList(boolean canUseDefaultDiveList) {
        this.canUseDefaultDiveList = canUseDefaultDiveList;
    }

    public boolean getCanUsePreliminaryDiveList() {
        return canUsePreliminaryDiveList;
    }

    public void setCanUsePreliminaryDiveList(boolean canUsePreliminaryDiveList) {
        this.canUsePreliminaryDiveList = canUsePreliminaryDiveList;
    }

    public boolean getCarryResult() {
        return carryResult;
    }

    public void setCarryResult(boolean carryResult) {
        this.carryResult = carryResult;
    }

    /**
     * Does nothing unless carryResult is set. With non-zero start points, the new start points are
     * the result minus those start points. With a default-list slice, the done dives outside the
     * slice are summed. Otherwise the whole result is carried.
     */
    protected void carryResult(Diver diver, Diver newDiver) {
        if (carryResult) {
            if (diver.getStartPoints().compareTo(Result.ZERO) != 0) {
                cc.setStartPoints(newDiver, diver.getResult().substract(diver.getStartPoints()));
            } else if (defaultDiveListCount > 0) {
                Result r = Result.ZERO;
                Dive[] dives = cc.getDives(cc.getEvent(diver), diver);
                int start;
                int end;
                // If the offset is positive, the dives before it are summed; otherwise the dives
                // from index count to the end are. For example, offset 0, count 5 and eleven dives
                // sum dives 5 to 10, skipping any not done.
                if (defaultDiveListOffset > 0) {
                    start = 0;
                    end = defaultDiveListOffset;
                } else {
                    start = defaultDiveListCount;
                    end = dives.length;
                }
                for (int i = start; i < end; i++) {
                    if (dives[i].isDone()) {
                        r = r.add(dives[i].getResult());
                    }
                }
                cc.setStartPoints(newDiver, r);
            } else {
                cc.setStartPoints(newDiver, diver.getResult());
            }
        }
    }

    public int getDefaultDiveListOffset() {
        return defaultDiveListOffset;
    }

    public void setDefaultDiveListOffset(int defaultDiveListOffset) {
        this.defaultDiveListOffset = defaultDiveListOffset;
    }

    public int getDefaultDiveListCount() {
        return defaultDiveListCount;
    }

    public void setDefaultDiveListCount(int defaultDiveListCount) {
        this.defaultDiveListCount = defaultDiveListCount;
    }
}
