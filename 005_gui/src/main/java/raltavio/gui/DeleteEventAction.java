/*
 * Deletes an event after confirmation. It reads the event again by key, does nothing if it no
 * longer exists, uses the unnamed label for a null name, then removes the event and commits.
 */
package raltavio.gui;

import raltavio.raltavio.data.Event;

public class DeleteEventAction extends AbstractAction {
  private final CompetitionGUICtrl comp;
  private final Event event;

  public DeleteEventAction(CompetitionGUICtrl comp, Event event) {
    this.comp = comp;
    this.event = event;
  }

  @Override
  protected void actionPerformed() {
    Event event = comp.getEventCtrl().getEvent(this.event.getPk());
    if (event == null) {
      // Any GUI items referring to the event should already have been
      // updated.
      return;
    }
    String name = comp.getEventCtrl().getEventName(event);
    if (name == null) {
      name = comp.getString("label.unnamed");
    }
    if (RaltavioGUI.confirmDelete("dialog.delevent.msg", name)) {
      comp.getEventCtrl().remove(event);
      comp.commit();
    }
  }

}
