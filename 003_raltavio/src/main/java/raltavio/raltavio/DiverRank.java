/*
 * Pairs a diver with a mutable rank and result. compareResult puts stopped divers after all others
 * and orders the rest by ResultNum.compare with the arguments swapped, which reverses ResultNum's
 * own ordering.
 */
package raltavio.raltavio;

import raltavio.raltavio.data.Diver;

/**
 * Diver's competition result and ranking.
 */
public class DiverRank {
    public final Diver diver;
    public int rank;
    public int result;

    public DiverRank(Diver diver, int rank, int result) {
        this.diver = diver;
        this.rank = rank;
        this.result = result;
    }

    /** Compares results; stopped divers sort last. */
    public static int compareResult(DiverRank a, DiverRank b) {
        // Two stopped divers compare equal, so the comparator imposes no order among them.
        if (a.diver.isStopped() && b.diver.isStopped()) {
            return 0;
        } else if (a.diver.isStopped()) {
            return 1;
        } else if (b.diver.isStopped()) {
            return -1;
        } else {
            return ResultNum.compare(b.result, a.result);
        }
    }

}
