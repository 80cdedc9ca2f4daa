/*
 * Orders event groups by their names using the inherited compare method, through a single shared
 * instance.
 */
package raltavio.raltavio.data.cmp;

import raltavio.raltavio.data.EventGroup;

import java.util.Comparator;

public class EventGroupNameCmp
    extends Cmp
    implements Comparator<EventGroup>
{
    public static final EventGroupNameCmp INSTANCE = new EventGroupNameCmp();

    @Override
    public int compare(EventGroup a, EventGroup b) {
        return compare(a.getName(), b.getName());
    }
}
