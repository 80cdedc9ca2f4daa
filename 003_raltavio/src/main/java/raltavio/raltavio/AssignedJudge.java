/*
 * Immutable record tying a judge to an event and to a panel assignment; isJudge defers to the
 * assignment.
 */
package raltavio.raltavio;

import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Judge;

public class AssignedJudge
{
    public final Event event;
    public final Judge judge;
    public final JudgeAssign assignment;

    public AssignedJudge(Event event, Judge judge, JudgeAssign assignment) {
        this.event = event;
        this.judge = judge;
        this.assignment = assignment;
    }

    public boolean isJudge() {
        return assignment.isJudge();
    }
}
