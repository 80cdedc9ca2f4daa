/*
 * Orders divers by result. INSTANCE puts the highest result first and REVERSE_INSTANCE puts the
 * lowest first.
 */
package raltavio.competition.util;

import raltavio.competition.Diver;

import java.util.Comparator;

public class DiverResultCmp implements Comparator<Diver> {
    public static final DiverResultCmp INSTANCE = new DiverResultCmp(true);
    public static final DiverResultCmp REVERSE_INSTANCE = new DiverResultCmp(false);

    private final boolean descending;

    DiverResultCmp(boolean descending) {
        this.descending = descending;
    }

    @Override
    public int compare(Diver a, Diver b) {
        int rv = a.getResult().compareTo(b.getResult());
        // Equal results are broken by position: lower position first in descending mode, higher
        // first in reverse. For example, two equal scores at positions 3 and 5 sort as 3, 5 with
        // INSTANCE and as 5, 3 with REVERSE_INSTANCE.
        if (rv == 0) {
            if (descending) {
                return a.getPosition() - b.getPosition();
            } else {
                return b.getPosition() - a.getPosition();
            }
        }
        if (descending) {
            return -rv;
        } else {
            return rv;
        }
    }
}
