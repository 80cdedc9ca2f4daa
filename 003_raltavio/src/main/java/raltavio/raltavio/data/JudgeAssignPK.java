/*
 * Composite key of event pk, panel and position for JudgeAssign.
 */
package raltavio.raltavio.data;

import java.io.Serializable;

public class JudgeAssignPK implements Serializable {

	public Integer eventPk;

	public Integer panel;

	public Integer pos;
	
	@Override
	public int hashCode() {
		// Mixes the three hashes with multiplier 31; all three fields must be non-null here and in
		// equals.
		return (eventPk.hashCode() * 31 + panel.hashCode()) * 31 + pos.hashCode();
	}
	@Override
	public boolean equals(Object other) {
		if (other instanceof JudgeAssignPK) {
			JudgeAssignPK that = (JudgeAssignPK)other;
			return eventPk.equals(that.eventPk) && panel.equals(that.panel) && pos.equals(that.pos);
		}
		else {
			return false;
		}
	}
}
