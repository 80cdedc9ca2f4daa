/*
 * Deletes an event group after confirmation. It reads the group again by its key as an int, uses
 * the unnamed label for a null name, then removes the group through the event controller and
 * commits.
 */
package raltavio.gui;

import raltavio.raltavio.data.EventGroup;

public class DeleteEventGroupAction extends AbstractAction {
  private final CompetitionGUICtrl comp;
  private final EventGroup event;

  public DeleteEventGroupAction(CompetitionGUICtrl comp, EventGroup event) {
    this.comp = comp;
    this.event = event;
  }

  @Override
  protected void actionPerformed() {
    EventGroup event = comp.getEventCtrl().getEventGroup(this.event.getPk().intValue());
    if (event == null) {
      // Any GUI items referring to the event group should already have been
      // updated.
      return;
    }
    String name = event.getName();
    if (name == null) {
      name = comp.getString("label.unnamed");
    }
    if (RaltavioGUI.confirmDelete("dialog.delevent.msg", name)) {
      comp.getEventCtrl().remove(event);
      comp.commit();
    }
  }

}
