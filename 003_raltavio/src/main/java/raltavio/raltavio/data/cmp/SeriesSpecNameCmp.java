/*
 * Orders series specifications by their name field using the inherited compare method and a single
 * shared instance.
 */
package raltavio.raltavio.data.cmp;

import raltavio.raltavio.SeriesRules;

import java.util.Comparator;

public class SeriesSpecNameCmp
    extends Cmp
    implements Comparator<SeriesRules.SeriesSpec>
{
    public static final SeriesSpecNameCmp INSTANCE = new SeriesSpecNameCmp();

    @Override
    public int compare(SeriesRules.SeriesSpec a, SeriesRules.SeriesSpec b) {
        return compare(a.name, b.name);
    }
}
