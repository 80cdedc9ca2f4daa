/*
 * Orders events by the names the event controller gives them, so each instance is tied to the
 * controller passed in.
 */
package raltavio.raltavio.data.cmp;

import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.data.Event;

import java.util.Comparator;

public class EventNameCmp
    extends Cmp
    implements Comparator<Event>
{
    private final EventCtrl ec;

    public EventNameCmp(EventCtrl ec) {
        this.ec = ec;
    }

    @Override
    public int compare(Event a, Event b) {
        return compare(a.getName(ec), b.getName(ec));
    }
}
