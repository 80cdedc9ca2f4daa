/*
 * Builds a later phase of an event through a CompetitionContext, which is its only state.
 * nextPhase marks every diver of the old event as qualified or not, enters the qualifiers into a
 * new phase, copies part of their dives across, and then sets the start list. It returns null when
 * the context creates no phase.
 */
package raltavio.ruleset.nsf2011;

import raltavio.competition.CompetitionContext;
import raltavio.competition.Dive;
import raltavio.competition.Diver;
import raltavio.competition.Event;
import raltavio.competition.Ruleset;
import raltavio.competition.util.DiverResultCmp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhaseImpl {
	private final CompetitionContext cc;
	
	PhaseImpl(CompetitionContext cc) {
		this.cc = cc;
	}
	
	// Creates the final phase: qualifying divers are entered in reverse result order
	// and keep their unlimited dives from the previous phase.
	Event nextPhase(Event event) {
		Event newEvent;
		List<Diver> qualifiedDivers;
		List<Diver> startList;
		int nlimited, nunlimited, nq;
		
		newEvent = cc.createPhase(event, 0xffff);
		if (newEvent == null) {
			return null;
		}
		// A diver qualifies only while still competing and ranked at most nq. With nq 8, ranks 1
		// to 8 go through. A diver who is no longer competing never goes through, whatever the
		// rank. Each diver gets a setQualified call either way.
		nq = (Integer)cc.getSeriesProperty(event, Ruleset.SeriesProperty.NUMBER_OF_QUALIFYING_DIVERS);
		qualifiedDivers = new ArrayList<Diver>();
		for (Diver diver : cc.getDivers(event)) {
			if (diver.isCompeting() && (diver.getRank() <= nq)) {
				qualifiedDivers.add(diver);
				cc.setQualified(diver, true);
			} else {
				cc.setQualified(diver, false);
			}
		}
		Collections.sort(qualifiedDivers, DiverResultCmp.REVERSE_INSTANCE);
		nlimited = (Integer)cc.getSeriesProperty(event, Ruleset.SeriesProperty.NUMBER_OF_LIMITED_DIVES);
		nunlimited = (Integer)cc.getSeriesProperty(event, Ruleset.SeriesProperty.NUMBER_OF_UNLIMITED_DIVES);
		startList = new ArrayList<Diver>(qualifiedDivers.size());
		for (Diver diver : qualifiedDivers) {
			Diver newDiver;
			
			newDiver = cc.enterDiver(newEvent, cc.getParticipant1(diver));
			startList.add(newDiver);
			// New dive i takes the dive code and height of old dive i + nlimited. With 5 limited
			// and 3 unlimited dives, old dives 5, 6 and 7 become new dives 0, 1 and 2, and no
			// limited dive is copied.
			for (int i = 0; i < nunlimited; i++) {
				Dive dive, newDive;
				
				dive = cc.getDive(event, diver, i + nlimited);
				newDive = cc.getDive(newEvent, newDiver, i);
				cc.setDive(newEvent, newDiver, newDive, dive.getDive(), dive.getHeight());
			}
		}
		// The start list keeps the order of the sorted qualifier list.
		cc.setStartList(newEvent, startList);
		return newEvent;
	}
}
