/*
 * Offers a popup of events and copies the current diver into the chosen one. It checks the event
 * type, asks about the start list, creates a new diver, copies participants in order and then
 * every dive slot, and commits. Any failure after the new diver is requested rolls the controller
 * back, so no half-copied diver remains.
 */
package raltavio.gui;

import raltavio.raltavio.AlreadyEnteredException;
import raltavio.raltavio.DiveCtrl;
import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Participant;
import raltavio.swing.PopupPaneFactory;

import java.awt.event.ActionEvent;

/**
 * Copy a diver to another event.
 */
public class CopyDiverToAction extends OpenPopupAction {
  private final CompetitionGUICtrl comp;
  /**
   * Not final, so one action can be reused for another diver through setDiver; the popup reads it
   * only when an event is picked.
   */
  private Diver diver;

  @SuppressWarnings("synthetic-access")
  public CopyDiverToAction(CompetitionGUICtrl comp, Diver diver) {
    super("action.CopyDiverTo");
    this.comp = comp;
    this.diver = diver;
    setPopupPaneFactory(new CopyDiverToPopup());
  }

  public Diver getDiver() {
    return diver;
  }

  public void setDiver(Diver diver) {
    this.diver = diver;
  }

  private final class CopyDiverToPopup extends AbstractAction1
      implements PopupPaneFactory {
    @Override
    public EventSelectPopup createPopupPane() {
      // The factory also listens to the popup, so picking an event calls internalActionPerformed
      // with the popup as source.
      EventSelectPopup p = new EventSelectPopup(comp, null);
      p.addActionListener(this);
      return p;
    }

    @Override
    @SuppressWarnings("synthetic-access")
    protected void internalActionPerformed(ActionEvent e) {
      EventSelectPopup p = (EventSelectPopup) e.getSource();
      Event event = p.getValue();

      EventCtrl ec = comp.getEventCtrl();
      DiverCtrl dc = comp.getDiverCtrl();
      DiveCtrl dic = comp.getDiveCtrl();

      // Copying to an event of a different event type is forbidden.
      Event fromEvent = dc.getEvent(diver);
      if (event.getEventType() != fromEvent.getEventType()) {
        RaltavioGUI.showErrorMessage("msg.incompatible_event_type");
        return;
      }

      // If the event already has a start list, ask whether the new diver
      // should be added to the start list as well.
      boolean keepStartList = true;
      if (ec.hasStartList(event)) {
        // Options are indexed keep 0, remove 1, cancel 2; -1 means the dialog was closed, which
        // counts as cancel.
        int sel = RaltavioGUI.showOptionDialog("keep_start_list", new String[] {
            ".keep", ".remove", "cancel" });
        if (sel == 2 || sel == -1) {
          return;
        }
        if (sel == 1) {
          keepStartList = false;
        }
      }

      // NOTE: newDiver() can fail without adding a diver.
      Diver newDiver = ec.newDiver(event, keepStartList);
      if (newDiver == null) {
        // Abort any changes from newDiver()
        comp.rollback();
        return;
      }
      try {
        // Participants keep their order and are numbered 0, 1 and so on on the new diver.
        int ptcpnn = 0;
        for (Participant ptcpn : dc.getParticipants(diver)) {
          dc.setParticipant(newDiver, ptcpn, ptcpnn++, event);
        }
      } catch (AlreadyEnteredException ex) {
        RaltavioGUI.showErrorMessage("msg.already_entered");
        comp.rollback();
        return;
      }

      log("copy " + diver.getEventPk() + ":" + diver.getPk() + " to "
          + event.getPk() + ":" + newDiver.getPk());
      // Copies each dive slot up to the event type's maximum, so a maximum of 6 copies slots 0 to
      // 5; both events share a type, so the limit also fits the source diver.
      for (int i = 0; i < event.getEventType().getMaxDives(); i++) {
        Dive dive = dic.getDive(diver, i);
        Dive toDive = dic.getDive(newDiver, i);
        dic.setDive(toDive, event, newDiver, dive);
      }

      comp.commit();
      comp.openDiverEditor(event, newDiver);
      p.closePopup();
    }
  }
}
