/*
 * Sorts divers by checking flags in a fixed priority: disqualified first, then outsider, then
 * aborted. Only when all three flags match does the reversed result comparison decide.
 */
package raltavio.raltavio.data.cmp;

import raltavio.raltavio.ResultNum;
import raltavio.raltavio.data.Diver;

import java.util.Comparator;

/**
 * Compares the diver status (disqualified, outsider, aborted) and,
 * for equal status, the result.
 */
public class DiverResultStatusCmp
    implements Comparator<Diver>
{
    public static final DiverResultStatusCmp INSTANCE = new DiverResultStatusCmp();

    @Override
    public int compare(Diver a, Diver b) {
        // A flagged diver always sorts after an unflagged one: if a is disqualified and b is not,
        // 1 is returned and a goes after b.
        if (a.isDisqualified() == b.isDisqualified()) {
            if (a.isOutsider() == b.isOutsider()) {
                if (a.isAborted() == b.isAborted()) {
                    int result1 = a.getResult();
                    int result2 = b.getResult();
                    // Same reversed result order as DiverResultCmp.
                    return ResultNum.compare(result2, result1);
                } else {
                    if (a.isAborted()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            } else {
                if (a.isOutsider()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        } else {
            if (a.isDisqualified()) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
