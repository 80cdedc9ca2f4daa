/*
 * Wraps a Dive for the dcel layer as either a single or a synchronised dive, fixed by the syncro
 * flag passed at construction. The numeric fields are snapshots taken in the constructor, while
 * the status is read from the dive controller on each call. Dive data and award arrays are built
 * on first request and cached in fields. The diver, event and effective awards are found by
 * walking from dive to dive list to diver to event through the controllers.
 */
package raltavio.raltavio.dcel;

import dcel.Variables;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.DiveCtrl;
import raltavio.raltavio.DiveStatus;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.DiveList;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.SyncroDive;

/**
 * Wrapper for a dive.
 * <p/>
 * This class can represent both single dives and synchronised dives.
 * <p/>
 * Multivalued fields:
 * <dl>
 * <dt>Diver</dt> <dd>diver for whom the dive has been registered</dd>
 * <dt>Dive 1, Dive 2</dt> <dd>dive data; Dive 2 only for synchronised dives</dd>
 * <dt>Judges</dt> <dd>judges' original awards</dd>
 * <dt>Effective\_Judges</dt> <dd>judges' awards after corrections</dd>
 * </dl>
 */
public class DCELDive
{
    private final CompetitionCtrl cc;
    final Dive dive;
    /**
     * The synchronised partner record; null for single dives, so getDive_2, getSyncroMaxAward and
     * getSyncroPenalty need a synchronised wrapper.
     */
    final SyncroDive sdive;

    /**
     * Public snapshot fields copied from the dive once; they do not follow later changes to it.
     */
    public final Boolean Syncro;
    public final Integer Number;
    public final Integer DD;
    public final Integer Sum;
    public final Integer Result;
    public final Integer Total;
    public final Integer Participant;

    /**
     * Caches filled on first use by getDive_1, getDive_2, getJudges and getEffectiveJudges.
     */
    private Variables dive1;
    private Variables dive2;
    private Integer[] judges;
    private Integer[] judges2;

    DCELDive(CompetitionCtrl cc, Dive dive, boolean syncro) {
        this.cc = cc;
        this.dive = dive;
        Syncro = syncro;
        if (syncro) {
            sdive = cc.getDiveCtrl().getSyncroDive(dive);
        }
        else {
            sdive = null;
        }
        DD = dive.getDd();
        Number = dive.getNumber();
        Sum = dive.getSum();
        Result = dive.getResult();
        Total = dive.getTotal();
        Participant = dive.getPtcpn();
    }

    public Integer getStatus() {
        DiveStatus status;
        if (Syncro) {
            status = cc.getDiveCtrl().getSyncroDiveStatus(dive, sdive);
        }
        else {
            status = cc.getDiveCtrl().getSingleDiveStatus(dive);
        }
        return  status.value;
    }

    public DCELDiver Diver() {
        DiveCtrl dc = cc.getDiveCtrl();
        DiveList dl = dc.getDiveList(dive);
        return new DCELDiver(cc, dc.getDiver(dl), Syncro);
    }

    public Variables getDive_1() {
        if (dive1 == null) {
            if (Syncro) {
                // The synchronised form also records the board and DD of the first diver.
                dive1 = DCELDiveData.fromDiveDescr(dive.getDiveDescr(),
                    dive.getAwMaxAward(), dive.getAwPenalty(), sdive.getBoard1(), sdive.getDd1());
            }
            else {
                dive1 = DCELDiveData.fromDiveDescr(dive.getDiveDescr(),
                    dive.getAwMaxAward(), dive.getAwPenalty());
            }
        }
        return dive1;
    }

    public Variables getDive_2() {
        if (dive2 == null) {
            // Single dives have no second diver, so asking for Dive_2 throws.
            if (!Syncro) {
                throw new IllegalArgumentException("not syncro");
            }
            // The second diver stands on the other board: board1 of 0 gives 1, and any other value
            // gives 0.
            dive2 = DCELDiveData.fromDiveDescr(sdive.getDiveDescr(),
                sdive.getAwMaxAward2(), sdive.getAwPenalty2(), sdive.getBoard1() == 0 ? 1 : 0, sdive.getDd2());
        }
        return dive2;
    }

    public Object[] getJudges() {
        if (judges == null) {
            // Boxes the int awards into an Integer array; after the first call the cached array is
            // returned, so later award changes are not seen.
            int[] awards = dive.getAwards();
            judges = new Integer[awards.length];
            for (int i = 0; i < awards.length; i++) {
                judges[i] = awards[i];
            }
        }
        return judges;
    }

    public Object[] getEffectiveJudges() {
        if (judges2 == null) {
            DiveCtrl dc = cc.getDiveCtrl();
            DiveList dl = dc.getDiveList(dive);
            Diver diver = dc.getDiver(dl);
            // Effective awards depend on the event, which is reached through the diver who owns
            // the dive list.
            int[] awards = dc.getEffectiveAwards(cc.getDiverCtrl().getEvent(diver), dive);
            judges2 = new Integer[awards.length];
            for (int i = 0; i < awards.length; i++) {
                judges2[i] = awards[i];
            }
        }
        return judges2;
    }

    public Boolean Equals(Object other) {
        if (other instanceof DCELDive) {
            // Two wrappers are equal only when they wrap the same Dive object, not merely equal
            // data.
            return dive == ((DCELDive) other).dive;
        }
        return false;
    }

    /**
     * Recalculates this dive for its diver and event.
     */
    public void CalculateDD() {
        DiveCtrl dc = cc.getDiveCtrl();
        DiveList dl = dc.getDiveList(this.dive);
        Diver diver = dc.getDiver(dl);
        Event event = cc.getDiverCtrl().getEvent(diver);
        cc.getDiveCtrl().recalculate(dive, event, diver);
    }

    public int getSyncroMaxAward() {
        return sdive.getAwMaxAwardS();
    }

    public int getSyncroPenalty() {
        return sdive.getAwPenaltyS();
    }
}
