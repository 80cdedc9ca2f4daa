package raltavio.competition.util;

import raltavio.competition.CompetitionContext;
import raltavio.competition.Diver;
import raltavio.competition.Event;
import raltavio.competition.Ruleset;
import raltavio.competition.Series;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This system generates the final event with only the qualified subset of Divers
 * of a preliminary event.
 */
public class TwoPhaseSystem extends AbstractSystem {

    //
    // Attributes.
    //
    private Integer finalDiveListId;

    //
    // Constructors.
    //
    public TwoPhaseSystem(CompetitionContext cc) {
        super(cc);
    }

    //
    // Getters and setters.
    //
    public Integer getFinalDiveListId() {
        return finalDiveListId;
    }

    public void setFinalDiveListId(Integer finalDiveListId) {
        this.finalDiveListId = finalDiveListId;
    }

    //
    // Public.
    //
    /**
     * Create the final event with only the qualified Divers of the prelim event.
     * 
     * @param event
     * @return The final event, or <code>null</code> if the finalization is
     *         not possible.
     */
    public Event createFinal(Event event) {
        // The final phase uses id 65535, as in ThreePhaseTwoSemifinalSystem. When the phase cannot
        // be created, null is returned before any qualified flag changes.
        Event newEvent = cc.createPhase(event, 65535);
        if (newEvent == null) {
            return null;
        }
        
        final Series.Type seriesType = event.getSeries().getType();
        final boolean syncro = (seriesType == Series.Type.SYNCRO);
        final boolean team   = (seriesType == Series.Type.TEAM);
        
        // Determine qualifying Divers for next phase.
        final int qcount = (Integer) cc.getSeriesProperty(event, Ruleset.SeriesProperty.NUMBER_OF_QUALIFYING_DIVERS);
        final List<Diver> qualifiedDivers = new ArrayList<Diver>(qcount);
        for (Diver diver : cc.getDivers(event)) {
            // A diver qualifies only if still competing and ranked within the qualifying count.
            // All other divers are marked as not qualified.
            if (diver.isCompeting() && diver.getRank() <= qcount) {
                qualifiedDivers.add(diver);
                cc.setQualified(diver, true);
            } else {
                cc.setQualified(diver, false);
            }
        }

        // Sort by result in descending order.
        Collections.sort(qualifiedDivers, DiverResultCmp.REVERSE_INSTANCE);

        // The start list follows the sorted order of the qualified divers.
        final List<Diver> startList = new ArrayList<Diver>(qualifiedDivers.size());
        for (Diver diver : qualifiedDivers) {
            // Qualify Diver for the new phase.
            Diver newDiver;
            if (!syncro && !team) {
                newDiver = cc.enterDiver(newEvent, cc.getParticipant1(diver));
            } else {
                // Syncro and team entries carry a second participant.
                newDiver = cc.enterDiver(newEvent, cc.getParticipant1(diver), cc.getParticipant2(diver));
            }
            startList.add(newDiver);
            carryResult(diver, newDiver);
            
            // Enter final dives of the Diver.
            copyDives(getDiveList(event, diver, finalDiveListId), newEvent, newDiver, syncro);
        }
        // The start list is set only after all divers have been entered.
        cc.setStartList(newEvent, startList);
        return newEvent;
    }
}
