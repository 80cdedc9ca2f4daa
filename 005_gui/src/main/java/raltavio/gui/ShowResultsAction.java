/*
 * Action that opens the results display for the event it was given, through the competition
 * controller.
 */
package raltavio.gui;

import raltavio.raltavio.data.Event;

public class ShowResultsAction extends AbstractAction {
	private final CompetitionGUICtrl comp;
	private final Event event;

	public ShowResultsAction(CompetitionGUICtrl comp, Event event) {
		this.comp = comp;
		this.event = event;
	}


	@Override
	protected void actionPerformed() {
		comp.openResultsDisplay(event);
	}

}
