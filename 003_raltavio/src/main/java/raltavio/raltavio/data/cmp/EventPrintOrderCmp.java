/*
 * Orders events ascending by the print order the event controller assigns; orders 2 and 7 give -5,
 * placing the first event earlier.
 */
package raltavio.raltavio.data.cmp;

import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.data.Event;

import java.util.Comparator;

public class EventPrintOrderCmp
    implements Comparator<Event>
{
    private final EventCtrl ec;

    public EventPrintOrderCmp(EventCtrl ec) {
        this.ec = ec;
    }

    @Override
    public int compare(Event a, Event b) {
        return ec.getPrintOrder(a) - ec.getPrintOrder(b);
    }
}
