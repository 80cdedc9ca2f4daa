/*
 * Kind of judge at a panel position, as Event.getJudgeType returns.
 */
package raltavio.competition;

public enum JudgeType {
	SYNCRO, A, B
}
