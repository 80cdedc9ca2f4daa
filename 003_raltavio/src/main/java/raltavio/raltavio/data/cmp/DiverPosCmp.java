/*
 * Orders divers by ascending position: positions 3 and 5 give 3 - 5 = -2, so position 3 comes
 * first.
 */
package raltavio.raltavio.data.cmp;

import raltavio.raltavio.data.Diver;

import java.util.Comparator;

public class DiverPosCmp
        implements Comparator<Diver>
{
    public static final DiverPosCmp INSTANCE = new DiverPosCmp();

    @Override
    public int compare(Diver a, Diver b) {
        return a.getPosition() - b.getPosition();
    }
}
