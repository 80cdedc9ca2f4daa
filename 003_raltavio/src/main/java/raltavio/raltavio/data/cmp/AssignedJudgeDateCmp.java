/*
 * Orders assigned judges by the start time of their event, handing the two start times to the
 * inherited compare method.
 */
package raltavio.raltavio.data.cmp;

import raltavio.raltavio.AssignedJudge;

import java.util.Comparator;

public class AssignedJudgeDateCmp
    extends Cmp
    implements Comparator<AssignedJudge>
{
    public static final AssignedJudgeDateCmp INSTANCE = new AssignedJudgeDateCmp();

    @Override
    public int compare(AssignedJudge a, AssignedJudge b) {
        return compare(a.event.getStartTime(), b.event.getStartTime());
    }
}
