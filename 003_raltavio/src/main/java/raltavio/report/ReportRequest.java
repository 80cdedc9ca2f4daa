/*
 * Carries the parameters of one report run: the competition controller, an optional source
 * (explicit events, explicit divers or a date), the name format, and a set of option strings that
 * report classes test by name. Reports call getEvents or getEventDivers to resolve the source.
 * They use the format helpers to render dates, times and results with the competition's settings
 * and time zone.
 */
package raltavio.report;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.NameFormat;
import raltavio.raltavio.ResultNum;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.EventGroup;
import raltavio.raltavio.data.cmp.EventDateCmp;
import raltavio.raltavio.data.cmp.EventPrintOrderCmp;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

public class ReportRequest {

    public final CompetitionCtrl    comp;
    public List<Event> events;
    public EventGroup group;
    public List<Diver> divers;
    public Date date;
    public NameFormat nameFormat;
    public final Set<String> options = new HashSet<String>();
    public final char decimalSeparator;

    public ReportRequest(CompetitionCtrl comp) {
        this(comp, comp.getNameFormat());
    }

    public ReportRequest(CompetitionCtrl comp, NameFormat nameFormat) {
        this.comp = comp;
        this.nameFormat = nameFormat;
        this.decimalSeparator = comp.getDecimalSeparator();
    }

    public boolean testOption(String option) {
        return options.contains(option);
    }

    /**
     * Creates the list lazily, so events stays null until the first call and getEvents falls back
     * to the date or to all events.
     */
    public void addEvent(Event event) {
        if (events == null) {
            events = new ArrayList<Event>();
        }
        events.add(event);
    }

    public void addDiver(Diver diver) {
        if (divers == null) {
            divers = new ArrayList<Diver>();
        }
        divers.add(diver);
    }

    public void setOption(String option) {
        options.add(option);
    }

    /**
     * Resolves which events to report: explicit events first, else the events on the date, else
     * all events. It returns null whenever divers were added, so diver-based requests must use
     * getEventDivers. The chosen list is sorted in place, by start time when the schedule-sort
     * option is set, otherwise by the event controller's print order. With explicit events this
     * reorders the caller's own list.
     */
    public List<Event> getEvents() {
        if (divers != null) {
            return null;
        }
        List<Event> rv; 
        if (events != null) {
            rv = events;
        } else if (date != null) {
            rv = comp.getEvents(date);
        } else {
            rv = comp.getEvents();
        }
        if (options != null && options.contains("PRT_OPT_SORT_BY_SCHEDULE")) {
            Collections.sort(rv, EventDateCmp.INSTANCE);
        } else {
            Collections.sort(rv, new EventPrintOrderCmp(comp.getEventCtrl()));
        }
        return rv;
    }

    /**
     * True when the request was narrowed by events, divers or a date; the results report takes
     * false to mean only finished events should appear.
     */
    public boolean hasSource() {
        return events != null || divers != null || date != null;
    }

    public String getString(String key) {
        return ResourceBundle.getBundle("raltavio.report.strings", comp.getLocale()).getString(key);
    }

    static public final class EventDivers {

        public final Event event;
        public final List<Diver> divers = new ArrayList<Diver>();

        EventDivers(Event event) {
            this.event = event;
        }
    }

    /**
     * Groups the added divers by event key, creating one EventDivers per distinct key on first
     * sight and appending divers in their original order. Group order follows the HashMap, so it
     * is unspecified. Returns null when no divers were added.
     */
    public Collection<EventDivers> getEventDivers() {
        if (divers == null) {
            return null;
        }
        Map<Integer, EventDivers> events = new HashMap<Integer, EventDivers>();
        for (Diver diver: divers) {
            EventDivers ed = events.get(diver.getEventPk());
            if (ed == null) {
                events.put(diver.getEventPk(), ed = new EventDivers(comp.getDiverCtrl().getEvent(diver)));
            }
            ed.divers.add(diver);
        }
        return events.values();
    }

    public DateFormat getDateFormat() {
        DateFormat df = comp.getDateFormat(DateFormat.SHORT);
        df.setTimeZone(comp.getTz());
        return df;
    }

    public DateFormat getTimeFormat() {
        DateFormat df = comp.getTimeFormat(DateFormat.SHORT);
        df.setTimeZone(comp.getTz());
        return df;
    }

    /**
     * Uses the competition's own configured zone id rather than getTz; if no id is set, the format
     * keeps whatever zone comp.getDateFormat gave it.
     */
    public DateFormat getCompTZDateFormat() {
        DateFormat df = comp.getDateFormat(DateFormat.SHORT);
        String tzId = comp.getCompetition().getTimezone();
        if (tzId != null) {
            df.setTimeZone(TimeZone.getTimeZone(tzId));
        }
        return df;
    }

    public DateFormat getCompTZTimeFormat() {
        DateFormat df = comp.getTimeFormat(DateFormat.SHORT);
        String tzId = comp.getCompetition().getTimezone();
        if (tzId != null) {
            df.setTimeZone(TimeZone.getTimeZone(tzId));
        }
        return df;
    }

    public String formatDate(Date date) {
        return getDateFormat().format(date);
    }

    public String formatTime(Date date) {
        return getTimeFormat().format(date);
    }

    /**
     * No time zone is set here, so the result uses whatever zone the competition's date-time
     * format carries.
     */
    public String formatDateTime(Date date) {
        return comp.getDateTimeFormat(DateFormat.SHORT).format(date);
    }

    public String formatResult(int result) {
        return ResultNum.toString(result, decimalSeparator);
    }
}
