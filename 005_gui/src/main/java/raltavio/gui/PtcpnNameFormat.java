/*
 * Formats a participant as text for value fields and list cells, using the given name format.
 */
package raltavio.gui;

import raltavio.raltavio.NameFormat;
import raltavio.raltavio.data.Participant;
import raltavio.swing.ListCellFormat;
import raltavio.swing.ValueFormat;

public class PtcpnNameFormat implements ValueFormat, ListCellFormat {


    private final NameFormat nameFmt;


    public PtcpnNameFormat(NameFormat nameFmt) {
	this.nameFmt = nameFmt;
    }

    public String toString(Object value) {
	Participant ptcpn = (Participant) value;
	// A null value shows as an empty string, and a participant without a name shows the "unnamed"
	// label.
	if(ptcpn == null)
	    return "";
	String name = ptcpn.getName(nameFmt);
	if(name == null)
	    return RaltavioGUI.getString("label.unnamed");
	return name;
    }

    public String formatCell(Object cell) {
	return toString(cell);
    }

}
