/*
 * Opens the diver list for the event it was built with.
 */
package raltavio.gui;

import raltavio.raltavio.data.Event;

public class OpenDiverListAction extends AbstractAction {


    private final CompetitionGUICtrl comp;
    private final Event event;


    public OpenDiverListAction(CompetitionGUICtrl comp, Event event) {
	this.comp = comp;
	this.event = event;
    }

    protected void actionPerformed() {
	comp.openDiverList(event);
    }

}
