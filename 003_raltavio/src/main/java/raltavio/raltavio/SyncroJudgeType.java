/*
 * Names the three judge roles of a synchro panel and links each to its competition JudgeType.
 */
package raltavio.raltavio;

import raltavio.competition.JudgeType;

public enum SyncroJudgeType {
    SYNCRO(JudgeType.SYNCRO),
    TECH_A(JudgeType.A),
    TECH_B(JudgeType.B);

    public final JudgeType apiType;

    SyncroJudgeType(JudgeType apiType) {
        this.apiType = apiType;
    }


}
