/*
 * Turns a Team into its display name from TeamCtrl for use in list and combo cells.
 */
package raltavio.gui;

import raltavio.raltavio.TeamCtrl;
import raltavio.raltavio.data.Team;
import raltavio.swing.ValueFormat;

public class TeamNameFormat implements ValueFormat {
	private final TeamCtrl tc;

	public TeamNameFormat(TeamCtrl tc) {
		this.tc = tc;
	}

	/* (non-Javadoc)
	 * @see raltavio.swing.ValueFormat#toString(java.lang.Object)
	 */
	public String toString(Object value) {
		Team team = (Team) value;
		// A null team shows as empty text, and a team without a name shows the label.unnamed text.
		if (team == null) { return ""; }
		String name = tc.getName(team);
		if (name == null) { return RaltavioGUI.getString("label.unnamed"); }
		return name;
	}
}
