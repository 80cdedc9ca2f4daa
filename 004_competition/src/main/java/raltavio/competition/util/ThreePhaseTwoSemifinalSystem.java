package raltavio.competition.util;

import raltavio.competition.CompetitionContext;
import raltavio.competition.Dive;
import raltavio.competition.Diver;
import raltavio.competition.Event;
import raltavio.competition.Result;
import raltavio.competition.Ruleset;
import raltavio.competition.Series;
import raltavio.competition.SyncroDive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This system supports three phases: preliminary, two semifinals, and a final
 * phase. Two independent sets of divers semifinals will be generated: the
 * qualified divers (ordered by their preliminary event result) are split
 * alternately between the <code>semifinalB</code> and the
 * <code>semifinalA</code> phase.
 * <p>
 * The final phase will be created according to the result of the two semifinal
 * phases.
 * </p>
 */
public class ThreePhaseTwoSemifinalSystem extends AbstractSystem {

    //
    // Attributes.
    //

    private final int semifinalAPhaseId;
    private final int semifinalBPhaseId;

    private Integer semifinalDiveListId;
    private Integer finalDiveListId;

    //
    // Constructors.
    //

    public ThreePhaseTwoSemifinalSystem(CompetitionContext cc,
            int semifinalAPhaseId, int semifinalBPhaseId) {
        super(cc);
        this.semifinalAPhaseId = semifinalAPhaseId;
        this.semifinalBPhaseId = semifinalBPhaseId;
    }

    //
    // Public.
    //

    /**
     * Create both semifinal events according to the results of the prelim event.
     * 
     * @param event
     * @return The semifinal events (semifinal A and B).
     */
    public Event[] createSemifinals(Event event) {
        // A null from createPhase means the phase cannot be created. The method then stops before
        // any diver is flagged or entered.
        Event newEventA = cc.createPhase(event, semifinalAPhaseId);
        if (newEventA == null) {
            return null;
        }
        // Semifinal A is created before B, so B can fail after A already exists.
        Event newEventB = cc.createPhase(event, semifinalBPhaseId);
        if (newEventB == null) {
            return null;
        }

        // Single divers are entered with one participant. Syncro and team entries carry two, and
        // syncro dives carry a second dive and height.
        final Series.Type seriesType = event.getSeries().getType();
        final boolean syncro = (seriesType == Series.Type.SYNCRO);
        final boolean team = (seriesType == Series.Type.TEAM);

        // Determine qualifying Divers for next phase.
        final int qcount = (Integer) cc.getSeriesProperty(event,
                Ruleset.SeriesProperty.NUMBER_OF_QUALIFYING_DIVERS);
        // The capacity is only a hint. Every diver of the event gets a qualified flag, true or
        // false.
        final List<Diver> qualifiedDivers = new ArrayList<Diver>(qcount);
        for (Diver diver : cc.getDivers(event)) {
            // Divers ranked within the qualifying count qualify, but only while still competing.
            if (diver.isCompeting() && diver.getRank() <= qcount) {
                qualifiedDivers.add(diver);
                cc.setQualified(diver, true);
            } else {
                cc.setQualified(diver, false);
            }
        }

        // Sort by result in descending order.
        Collections.sort(qualifiedDivers, DiverResultCmp.REVERSE_INSTANCE);

        // Both lists share the same capacity hint. Each will hold about half of the qualified
        // divers.
        final List<Diver> startListA = new ArrayList<Diver>(qualifiedDivers.size());
        final List<Diver> startListB = new ArrayList<Diver>(qualifiedDivers.size());
        int pos = 0;
        for (Diver diver : qualifiedDivers) {
            Event newEvent;
            List<Diver> startList;
            // Even positions go to B and odd positions go to A. With five sorted divers d1..d5, B
            // gets d1, d3, d5 and A gets d2, d4, so the first diver in the sorted order starts in
            // B.
            if ((pos & 1) == 0) {
                newEvent = newEventB;
                startList = startListB;
            } else {
                newEvent = newEventA;
                startList = startListA;
            }
            // Qualify Diver for the new phase.
            Diver newDiver;
            if (!syncro && !team) {
                newDiver = cc.enterDiver(newEvent, cc.getParticipant1(diver));
            } else {
                newDiver = cc.enterDiver(newEvent, cc.getParticipant1(diver),
                        cc.getParticipant2(diver));
            }
            // Each start list keeps the sorted order of the divers it receives.
            startList.add(newDiver);
            carryResult(diver, newDiver);

            // Enter semifinal dives of the Diver.
            copyDives(getDiveList(event, diver, semifinalDiveListId),
                    newEvent, newDiver, syncro);
            
            // Also put the final list of dives into the semifinal.
            if (finalDiveListId != null) {
                // The final dive list is copied into the semifinal event because createFinal reads
                // the final dives from the semifinal events, not from the preliminary.
                Dive[] originalDives = cc.getDives(event, diver, finalDiveListId);
                Dive[] newDives = cc.getDives(newEvent, newDiver, finalDiveListId);
                // Dives are matched by index. The new diver's list must be at least as long as the
                // original list.
                for (int i = 0; i < originalDives.length; i++) {
                    Dive dive = originalDives[i];
                    Dive newDive = newDives[i];
                    // Syncro dives must be cast to reach the second dive and height.
                    if (syncro) {
                        cc.setDive(newEvent, newDiver, (SyncroDive) newDive, dive.getDive(),
                                dive.getHeight(), ((SyncroDive) dive).getDive2(),
                                ((SyncroDive) dive).getHeight2());
                    } else {
                        cc.setDive(newEvent, newDiver, newDive, dive.getDive(), dive.getHeight());
                    }
                }
            }
            pos++;
        }
        // Start lists are set only after every diver has been entered.
        cc.setStartList(newEventA, startListA);
        cc.setStartList(newEventB, startListB);
        // The array is returned as A then B, although B receives the first diver.
        return new Event[] { newEventA, newEventB };
    }

    /**
     * Create the final event according to the two semifinal results.
     * 
     * @param baseEvent
     * @return The final event.
     */
    public Event createFinal(Event baseEvent) {
        // Phase 0 is read only to order the final start list.
        final Event preliminaryEvent = cc.getPhase(baseEvent, 0);

        final Event eventA = cc.getPhase(baseEvent, semifinalAPhaseId);
        final Event eventB = cc.getPhase(baseEvent, semifinalBPhaseId);
        // The final needs both semifinals. If either is missing, no final phase is created.
        if (eventA == null || eventB == null) {
            return null;
        }
        // This is the same phase id that TwoPhaseSystem uses for its final.
        Event newEvent = cc.createPhase(baseEvent, 65535);
        if (newEvent == null) {
            return null;
        }

        final Series.Type seriesType = baseEvent.getSeries().getType();
        final boolean syncro = (seriesType == Series.Type.SYNCRO);
        final boolean team = (seriesType == Series.Type.TEAM);

        // The qualifying count applies to each semifinal separately, so the final may hold up to
        // twice that many divers.
        final int qcount = (Integer) cc.getSeriesProperty(baseEvent,
                Ruleset.SeriesProperty.NUMBER_OF_QUALIFYING_DIVERS);
        final List<Diver> startList = new ArrayList<Diver>(qcount * 2);

        // Determine qualifying Divers for next phase.
        for (Event event : new Event[] { eventA, eventB }) {
            // These divers are not sorted here. Their order is set by the sort on the combined
            // start list.
            final List<Diver> qualifiedDivers = new ArrayList<Diver>(qcount);
            for (Diver diver : cc.getDivers(event)) {
                if (diver.isCompeting() && diver.getRank() <= qcount) {
                    qualifiedDivers.add(diver);
                    cc.setQualified(diver, true);
                } else {
                    cc.setQualified(diver, false);
                }
            }

            for (Diver diver : qualifiedDivers) {
                // Qualify Diver for the new phase.
                Diver newDiver;
                if (!syncro && !team) {
                    newDiver = cc.enterDiver(newEvent, cc.getParticipant1(diver));
                } else {
                    newDiver = cc.enterDiver(newEvent, cc.getParticipant1(diver),
                            cc.getParticipant2(diver));
                }
                startList.add(newDiver);
                carryResult(diver, newDiver);

                // Enter final dives of the Diver.
                copyDives(getDiveList(event, diver, finalDiveListId),
                        newEvent, newDiver, syncro);
            }
        }
        // Sort the final start list by the preliminary results.
        Collections.sort(startList, new PreliminaryResultCmp(preliminaryEvent));
        cc.setStartList(newEvent, startList);
        return newEvent;
    }

    //
    // Getters and setters.
    //

    public Integer getSemifinalDiveListId() {
        return semifinalDiveListId;
    }

    public void setSemifinalDiveListId(Integer semifinalDiveListId) {
        this.semifinalDiveListId = semifinalDiveListId;
    }

    public Integer getFinalDiveListId() {
        return finalDiveListId;
    }

    public void setFinalDiveListId(Integer finalDiveListId) {
        this.finalDiveListId = finalDiveListId;
    }

    //
    // Inner classes.
    // 
    /**
     * Compares two Divers, according to their results in a preliminary event.
     * This is used to determine the ordering of the final start list.
     */
    private final class PreliminaryResultCmp implements Comparator<Diver> {

        private final Event event;

        PreliminaryResultCmp(Event event) {
            this.event = event;
        }
        
        @Override
        public int compare(Diver diverA, Diver diverB) {
            // Divers are looked up in the preliminary by their first participant only.
            Diver preliminaryA = cc.getDiver(cc.getParticipant1(diverA), event);
            Diver preliminaryB = cc.getDiver(cc.getParticipant1(diverB), event);
            // A diver not found in the preliminary sorts before every found diver. Two missing
            // divers compare equal, and the stable sort then keeps A entries before B entries.
            if (preliminaryA == null && preliminaryB == null) {
                return 0;
            }
            if (preliminaryA == null) {
                return -1;
            }
            if (preliminaryB == null) {
                return 1;
            }
            // This uses the natural Result order, not the reversed order that was used for the
            // semifinal split.
            Result aResult = preliminaryA.getResult();
            Result bResult = preliminaryB.getResult();
            return aResult.compareTo(bResult);
        }
    }
}
