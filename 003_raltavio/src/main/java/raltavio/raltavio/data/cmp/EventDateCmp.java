/*
 * Orders events by start time, ascending by default or descending when built with reverse true;
 * the two shared instances cover both cases.
 */
package raltavio.raltavio.data.cmp;

import raltavio.raltavio.data.Event;

import java.util.Comparator;

public class EventDateCmp
    extends Cmp
    implements Comparator<Event>
{
    public static final EventDateCmp INSTANCE = new EventDateCmp();
    public static final EventDateCmp REVERSE_INSTANCE = new EventDateCmp(true);

    /**
     * Fixed at construction, so each instance keeps one direction.
     */
    private final boolean reverse;

    public EventDateCmp() {
        reverse = false;
    }

    public EventDateCmp(boolean reverse) {
        this.reverse = reverse;
    }

    @Override
    public int compare(Event a, Event b) {
        if (reverse) {
            // Swapping the arguments, rather than negating the result, gives the descending order.
            return compare(b.getStartTime(), a.getStartTime());
        }
        else {
            return compare(a.getStartTime(), b.getStartTime());
        }
    }
}
