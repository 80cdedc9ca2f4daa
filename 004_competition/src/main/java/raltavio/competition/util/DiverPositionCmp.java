/*
 * Orders divers by start position, ascending with INSTANCE and descending with REVERSE_INSTANCE.
 */
package raltavio.competition.util;

import raltavio.competition.Diver;

import java.util.Comparator;

public class DiverPositionCmp implements Comparator<Diver> {
    public static final DiverPositionCmp INSTANCE = new DiverPositionCmp(false);
    public static final DiverPositionCmp REVERSE_INSTANCE = new DiverPositionCmp(true);

    private final boolean descending;

    /**
     * Package-private, so outside code uses the two shared instances.
     */
    DiverPositionCmp(boolean descending) {
        this.descending = descending;
    }

    @Override
    public int compare(Diver a, Diver b) {
        if (descending) {
            return b.getPosition() - a.getPosition();
        } else {
            return a.getPosition() - b.getPosition();
        }
    }
}
