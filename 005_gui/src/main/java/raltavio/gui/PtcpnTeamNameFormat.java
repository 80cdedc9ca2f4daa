/*
 * Formats a participant as the name-with-team text from the participant controller, for both
 * single values and list cells. A null participant gives an empty string, and a participant
 * without a name gives the unnamed label.
 */
package raltavio.gui;

import raltavio.raltavio.ParticipantCtrl;
import raltavio.raltavio.data.Participant;
import raltavio.swing.ListCellFormat;
import raltavio.swing.ValueFormat;

public class PtcpnTeamNameFormat
	implements ValueFormat, ListCellFormat
{
	private final ParticipantCtrl pc;

	public PtcpnTeamNameFormat(ParticipantCtrl pc)
	{
		this.pc = pc;
	}

	public String toString(Object ptcpn_)
	{
		Participant ptcpn = (Participant) ptcpn_;
		if (ptcpn == null)
			return "";
		final String name = pc.getNameWithTeam(ptcpn);
		if (name == null)
			return RaltavioGUI.getString("label.unnamed");
		return name;
	}

	public String formatCell(Object cell)
	{
		return toString(cell);
	}
}
