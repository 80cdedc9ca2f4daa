/*
 * Orders divers by result in the reverse of ResultNum.compare's order.
 */
package raltavio.raltavio.data.cmp;

import raltavio.raltavio.ResultNum;
import raltavio.raltavio.data.Diver;

import java.util.Comparator;

public class DiverResultCmp
    implements Comparator<Diver>
{
    public static final DiverResultCmp INSTANCE = new DiverResultCmp();

    @Override
    public int compare(Diver a, Diver b) {
        int result1 = a.getResult();
        int result2 = b.getResult();
        // Passing b's result first reverses ResultNum's order without negating it.
        return ResultNum.compare(result2, result1);
    }
}
