/*
 * Wraps another list cell renderer and colours red any participant not marked OK to compete.
 */
package raltavio.gui;

import raltavio.raltavio.data.Participant;
import raltavio.swing.WrapListCellRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ListCellRenderer;

public class PtcpnOkListCellRenderer extends WrapListCellRenderer {


    public PtcpnOkListCellRenderer(ListCellRenderer wrapped) {
	super(wrapped);
    }

    public Component transform(Component c, Object v) {
	// Null cells and participants cleared to compete keep the colour from the wrapped renderer.
	if(v != null && !((Participant) v).getOkToCompete())
	    c.setForeground(Color.RED);
	return c;
    }

}
