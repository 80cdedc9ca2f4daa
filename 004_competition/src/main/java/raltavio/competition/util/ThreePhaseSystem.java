/*
 * Builds the semifinal and final phases of an event through the CompetitionContext. Both creation
 * methods mark each competing diver ranked within the qualifying count as qualified, and every
 * other diver as not. They enter the qualifiers into the new phase, lowest result first, and carry
 * their results. They copy each dive list through getDiveList and then store the start list. The
 * semifinal also copies each diver's final dive list into the new phase, so createFinal can later
 * read it from the semifinal.
 */
package raltavio.competition.util;

import raltavio.competition.CompetitionContext;
import raltavio.competition.Dive;
import raltavio.competition.Diver;
import raltavio.competition.Event;
import raltavio.competition.Ruleset;
import raltavio.competition.Series;
import raltavio.competition.SyncroDive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThreePhaseSystem extends AbstractSystem {
    /**
     * Phase id passed to createPhase for the semifinal; the final uses a fixed id instead.
     */
    private final int semifinalPhaseId;
    /**
     * A null list id makes getDiveList use the preliminary or default list, if allowed.
     */
    private Integer semifinalDiveListId;
    private Integer finalDiveListId;

    public ThreePhaseSystem(CompetitionContext cc, int semifinalPhaseId) {
        super(cc);
        this.semifinalPhaseId = semifinalPhaseId;
    }

    public Event createSemifinal(Event event) {
        Event newEvent = cc.createPhase(event, semifinalPhaseId);
        // A null phase from the context is passed on to the caller, and nothing is marked or
        // copied.
        if (newEvent == null) {
            return null;
        }

        Series.Type seriesType = event.getSeries().getType();
        boolean syncro = seriesType == Series.Type.SYNCRO;
        boolean team = seriesType == Series.Type.TEAM;
        // The property must be present and an Integer, or the cast or unboxing throws.
        int qcount = (Integer)cc.getSeriesProperty(event, Ruleset.SeriesProperty.NUMBER_OF_QUALIFYING_DIVERS);
        List<Diver> qualifiedDivers = new ArrayList<Diver>(qcount);
        for (Diver diver : cc.getDivers(event)) {
            if (diver.isCompeting() && diver.getRank() <= qcount) {
                qualifiedDivers.add(diver);
                cc.setQualified(diver, true);
            } else {
                cc.setQualified(diver, false);
            }
        }
        // REVERSE_INSTANCE gives the lowest result first, so the best qualifier starts last; equal
        // results put the higher position first.
        Collections.sort(qualifiedDivers, DiverResultCmp.REVERSE_INSTANCE);
        List<Diver> startList = new ArrayList<Diver>(qualifiedDivers.size());
        for (Diver diver : qualifiedDivers) {
            Diver newDiver;
            // Syncro and team entries carry both participants into the new phase.
            if (syncro || team) {
                newDiver = cc.enterDiver(newEvent, cc.getParticipant1(diver), cc.getParticipant2(diver));
            } else {
                newDiver = cc.enterDiver(newEvent, cc.getParticipant1(diver));
            }
            startList.add(newDiver);
            carryResult(diver, newDiver);
            copyDives(getDiveList(event, diver, semifinalDiveListId), newEvent, newDiver, syncro);
            // Unlike copyDives, every slot is copied, empty ones included. This requires the new
            // diver's list under finalDiveListId to be at least as long as the old one.
            if (finalDiveListId != null) {
                Dive[] fdives1 = cc.getDives(event, diver, finalDiveListId);
                Dive[] fdives2 = cc.getDives(newEvent, newDiver, finalDiveListId);
                for (int i = 0; i < fdives1.length; i++) {
                    Dive dive = fdives1[i];
                    Dive newDive = fdives2[i];
                    if (syncro) {
                        cc.setDive(newEvent, newDiver, (SyncroDive)newDive, dive.getDive(), dive.getHeight(),
                                ((SyncroDive)dive).getDive2(), ((SyncroDive)dive).getHeight2());
                    } else {
                        cc.setDive(newEvent, newDiver, newDive, dive.getDive(), dive.getHeight());
                    }
                }
            }
        }
        cc.setStartList(newEvent, startList);
        return newEvent;
    }

    public Event createFinal(Event event) {
        Event newEvent = cc.createPhase(event, 65535);
        if (newEvent == null) {
            return null;
        }

        Series.Type seriesType = event.getSeries().getType();
        boolean syncro = seriesType == Series.Type.SYNCRO;
        boolean team = seriesType == Series.Type.TEAM;
        int qcount = (Integer)cc.getSeriesProperty(event, Ruleset.SeriesProperty.NUMBER_OF_QUALIFYING_DIVERS);
        List<Diver> qualifiedDivers = new ArrayList<Diver>(qcount);
        for (Diver diver : cc.getDivers(event)) {
            if (diver.isCompeting() && diver.getRank() <= qcount) {
                qualifiedDivers.add(diver);
                cc.setQualified(diver, true);
            } else {
                cc.setQualified(diver, false);
            }
        }
        Collections.sort(qualifiedDivers, DiverResultCmp.REVERSE_INSTANCE);
        List<Diver> startList = new ArrayList<Diver>(qualifiedDivers.size());
        for (Diver diver : qualifiedDivers) {
            Diver newDiver;
            if (syncro || team) {
                newDiver = cc.enterDiver(newEvent, cc.getParticipant1(diver), cc.getParticipant2(diver));
            } else {
                newDiver = cc.enterDiver(newEvent, cc.getParticipant1(diver));
            }
            startList.add(newDiver);
            carryResult(diver, newDiver);
            // When called on the semifinal event, the final dives copied there by createSemifinal
            // are read back here under finalDiveListId.
            copyDives(getDiveList(event, diver, finalDiveListId), newEvent, newDiver, syncro);
        }
        cc.setStartList(newEvent, startList);
        return newEvent;
    }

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
}
