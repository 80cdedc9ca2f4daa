/*
 * Prompts for a new event in a dialog, then commits it, reports it to the listener and opens its
 * editor.
 */
package raltavio.gui;

import raltavio.raltavio.data.Event;

public class NewEventAction extends AbstractAction
{
private final CompetitionGUICtrl comp;
private final AddListener<Event> listener;

public NewEventAction(CompetitionGUICtrl comp, AddListener<Event> listener)
	{
	this.comp = comp;
	this.listener = listener;
	}

protected void actionPerformed()
	{
	Event event = new NewEventDialog(comp).newEvent();
	// A null result leaves everything unchanged.
	if (event != null)
		{
		comp.commit();
		listener.addPerformed(event);
		comp.openEventEditor(event);
		}
	}
}
