/*
 * Deletes one diver after confirmation, first asking whether to keep the event's start list when
 * it has one, then commits.
 */
package raltavio.gui;

import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;

public class DeleteDiverAction extends AbstractAction {
  private final CompetitionGUICtrl comp;
  private final Diver diver;

  public DeleteDiverAction(CompetitionGUICtrl comp, Diver diver) {
    this.comp = comp;
    this.diver = diver;
  }

  @Override
  protected void actionPerformed() {
    // Looks the diver up again by its key, because the stored object may be out of date; null
    // means it was already removed.
    Diver diver = comp.getDiverCtrl().getDiver(this.diver.getPk().intValue());
    if (diver == null) {
      // Any GUI items referring to the diver should already have been
      // updated.
      return;
    }
    Event event = comp.getDiverCtrl().getEvent(diver);
    String ename = comp.getEventCtrl().getEventName(event);
    if (ename == null) {
      ename = comp.getString("label.unnamed");
    }

    String name = comp.getDiverCtrl().getName(diver, comp.getNameFormat());
    if (name == null) {
      name = comp.getString("label.unnamed");
    }
    if (RaltavioGUI.confirmDelete("dialog.deldiver.msg", name,
        ename)) {
      boolean keepStartList = true;
      if (comp.getEventCtrl().hasStartList(event)) {
        // Here cancel is index 0, keep 1 and remove 2, unlike the copy action; -1 is a closed
        // dialog.
        int sel = RaltavioGUI.showOptionDialog("keep_start_list",
            new String[] { "cancel", ".keep", ".remove" });
        if (sel == 0 || sel == -1) {
          // OptionPane closed or "Cancel" pressed
          return;
        }
        if (sel == 2) {
          keepStartList = false;
        }
      }
      comp.getEventCtrl().remove(diver,
          keepStartList);
      comp.commit();
    }
  }
}
