/*
 * Exposes competition-wide counts and iterators to the dcel layer, reading everything from the
 * competition controller at call time. Each iterator gets a list from the controller and a
 * converter that wraps each raw item in its DCEL wrapper (DCELEvent, DCELTeam or DCELPtcpn). All
 * of these wrappers share the same controller.
 */
package raltavio.raltavio.dcel;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.Team;

/**
 * Wrapper for the Competition data structure.
 */
public class DCELCompetition
{
    private final CompetitionCtrl cc;

    DCELCompetition(CompetitionCtrl cc) {
        this.cc = cc;
    }

    /**
     * Counts are read on each call, so they follow changes to the competition.
     */
    public Integer NumEvents() {
        return cc.getEvents().size();
    }

    public Integer NumTeams() {
        return cc.getTeams().size();
    }

    public Integer NumParticipants() {
        return cc.getParticipants().size();
    }

    public DCELIterator<Event> EventIterator() {
        return new DCELIterator<Event>(cc.getEvents(), new EventConverter());
    }

    public DCELIterator<Team> TeamIterator() {
        return new DCELIterator<Team>(cc.getTeams(), new TeamConverter());
    }

    public DCELIterator<Participant> PtcpnIterator() {
        return new DCELIterator<Participant>(cc.getParticipants(), new PtcpnConverter());
    }

    /**
     * The converters are inner, non-static classes so that convert can reach the enclosing cc
     * field.
     */
    private class EventConverter
        implements DCELIterator.Converter<Event>
    {
        @Override
        public Object convert(Event event) {
            return new DCELEvent(cc, event);
        }
    }

    private class TeamConverter
        implements DCELIterator.Converter<Team>
    {
        @Override
        public Object convert(Team team) {
            return new DCELTeam(cc, team);
        }
    }

    private class PtcpnConverter
        implements DCELIterator.Converter<Participant>
    {
        @Override
        public Object convert(Participant ptcpn) {
            return new DCELPtcpn(cc, ptcpn);
        }
    }
}
