/*
 * Fields are final and set once: a phase number, a group number and an event.
 */
package raltavio.raltavio;

import raltavio.raltavio.data.Event;

public class EventPhase {

    public final int phase;
    public final int group;
    public final Event event;

    public EventPhase(int phase, int group, Event event) {
        this.phase = phase;
        this.group = group;
        this.event = event;
    }
}
