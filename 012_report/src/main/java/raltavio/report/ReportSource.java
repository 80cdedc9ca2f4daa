/*
 * Supplies the competition, events, divers and a date that reports are built from, with
 * EventDivers pairing one event with its divers.
 */
package raltavio.report;

import raltavio.competition.CompetitionContext;
import raltavio.competition.Diver;
import raltavio.competition.Event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public interface ReportSource {

    public CompetitionContext getCompetition();

    public List<Event> getEvents();

    public List<Diver> getDivers();

    public List<EventDivers> getEventDivers();

    public Date getDate();

    public static class EventDivers {
        public final Event event;
        /**
         * Starts empty and stays mutable; callers fill it after construction, while the list
         * reference itself is fixed.
         */
        public final List<Diver> divers = new ArrayList<Diver>();
        public EventDivers(Event event) {
            this.event = event;
        }
    }

}
