/*
 * Wraps one schedulable item, which may be an event, one phase of an event, an event group or a
 * free schedule item, as a uniform entry. The start, end, title and description are copied in at
 * construction. Entries sort by start time, then by end time, then by title, with null titles
 * first. Equality and hashing depend on the kind of the wrapped entity. Only entries that wrap a
 * Schedule report an editable title and allow removal.
 */
package raltavio.raltavio;

import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.EventGroup;
import raltavio.raltavio.data.EventPhaseSched;
import raltavio.raltavio.data.Schedule;

import java.util.Date;

public class ScheduleEntry implements Comparable<ScheduleEntry> {

    /**
     * The runtime class of this object selects the branch used by equals, hashCode,
     * isTitleEditable and isRemovable.
     */
    public final Object entity;

    private final Date startDate;

    private final Date endDate;

    private final String title;

    private final String description;

    ScheduleEntry(Event event, EventCtrl ec) {
        entity = event;
        startDate = event.getStartTime();
        endDate = event.getEndTime();
        title = ec.getEventName(event);
        description = event.getSchedDescr();
    }

    /**
     * The title joins the series name and the phase name. Both come from the event's series rules,
     * for an EventFormat built from the event's series, cup type and event type plus this phase.
     * Times and description come from the phase schedule.
     */
    ScheduleEntry(Event event, EventPhaseSched eps, CompetitionCtrl cc) {
        entity = eps;
        startDate = eps.getStartTime();
        endDate = eps.getEndTime();

        EventFormat phaseFmt = new EventFormat(event.getSeries(), event.getCupType(), eps.getPhase(), event.getEventType());
        title = event.getSeriesRules(cc).getSeriesName(phaseFmt) + ", " + event.getSeriesRules(cc).getPhaseName(phaseFmt);

        description = eps.getSchedDescr();
    }

    /**
     * The group supplies only the title; times and description come from the given event.
     */
    ScheduleEntry(EventGroup eventGroup, Event event) {
        entity = eventGroup;
        startDate = event.getStartTime();
        endDate = event.getEndTime();
        title = eventGroup.getName();
        description = event.getSchedDescr();
    }

    ScheduleEntry(Schedule sched) {
        entity = sched;
        startDate = sched.getStart();
        endDate = sched.getEnd();
        title = sched.getTitle();
        description = sched.getDescription();
    }

    @Override
    public int hashCode() {
        // Events, groups and schedules hash by primary key, while phase schedules hash by their
        // start time.
        if (entity instanceof Event) {
            return ((Event)entity).getPk().hashCode();
        } else if (entity instanceof EventGroup) {
            return ((EventGroup)entity).getPk().hashCode();
        } else if (entity instanceof EventPhaseSched) {
            return ((EventPhaseSched)entity).getStartTime().hashCode();
        } else {
            return ((Schedule)entity).getPk().hashCode();
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ScheduleEntry) {
            ScheduleEntry that = (ScheduleEntry)other;
            // Entries that wrap different entity classes are never equal, even when their keys
            // match.
            if (entity.getClass().equals(that.entity.getClass())) {
                if (entity instanceof Event) {
                    return ((Event)entity).getPk().equals(((Event)that.entity).getPk());
                } else if (entity instanceof EventGroup) {
                    return ((EventGroup)entity).getPk().equals(((EventGroup)that.entity).getPk());
                } else if (entity instanceof Schedule) {
                    return ((Schedule)entity).getPk().equals(((Schedule)that.entity).getPk());
                } else if (entity instanceof EventPhaseSched) {
                    EventPhaseSched thisEps = (EventPhaseSched)entity;
                    EventPhaseSched thatEps = (EventPhaseSched)that.entity;
                    // Phase schedules match on event key and phase, not on their times.
                    return thisEps.getEventPk() == thatEps.getEventPk() && thisEps.getPhase() == thatEps.getPhase();
                } else {
                    // Reached only for an entity class that none of the constructors here
                    // produces.
                    throw new IllegalStateException(entity.getClass().getName());
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int compareTo(ScheduleEntry other) {
        // Start and end dates must be non-null, because Date.compareTo dereferences the other
        // date.
        int c = startDate.compareTo(other.startDate);
        if (c == 0) {
            c = endDate.compareTo(other.endDate);
            if (c == 0) {
                // When start and end are equal, a null title sorts before any non-null title, and
                // two null titles compare as equal (c stays 0).
                if (title != null) {
                    if (other.title != null) {
                        c = title.compareTo(other.title);
                    } else {
                        c = 1;
                    }
                } else {
                    if (other.title != null) {
                        c = -1;
                    }
                }
            }
        }
        return c;
    }

    /**
     * Only free Schedule entries can be renamed or removed; entries derived from events, phases
     * and groups cannot.
     */
    public boolean isTitleEditable() {
        return entity instanceof Schedule;
    }

    public boolean isRemovable() {
        return entity instanceof Schedule;
    }
}
