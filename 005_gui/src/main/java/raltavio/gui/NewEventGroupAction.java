/*
 * Creates an empty event group, commits it, reports it to the add listener and opens its editor,
 * in that order.
 */
package raltavio.gui;

import raltavio.raltavio.data.EventGroup;

public class NewEventGroupAction extends AbstractAction {


    private final CompetitionGUICtrl comp;
    private final AddListener<EventGroup> listener;


    public NewEventGroupAction(CompetitionGUICtrl comp,
      AddListener<EventGroup> listener) {
	this.comp = comp;
	this.listener = listener;
    }

    protected void actionPerformed() {
	EventGroup event = comp.getCompetitionCtrl().newEventGroup();
	comp.commit();
	listener.addPerformed(event);
	comp.openEventGroupEditor(event);
    }

}
