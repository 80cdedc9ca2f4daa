/*
 * Deletes a participant after confirmation. A fresh lookup by key makes a stale reference do
 * nothing, and the message shows the formatted name or the unnamed label before the participant is
 * removed and committed.
 */
package raltavio.gui;

import raltavio.raltavio.data.Participant;

public class DeletePtcpnAction extends AbstractAction {
  private final CompetitionGUICtrl comp;
  private final Participant ptcpn;

  public DeletePtcpnAction(CompetitionGUICtrl comp, Participant ptcpn) {
    this.comp = comp;
    this.ptcpn = ptcpn;
  }

  @Override
  protected void actionPerformed() {
    Participant ptcpn = comp.getPtcpnCtrl().getParticipant(this.ptcpn.getPk());
    if (ptcpn == null) {
      // Any GUI items referring to the participant should already have been
      // updated.
      return;
    }
    String name = ptcpn.getName(comp.getNameFormat());
    if (name == null) {
      name = comp.getString("label.unnamed");
    }
    if (RaltavioGUI.confirmDelete("dialog.delptcpn.msg", name)) {
      comp.getPtcpnCtrl().remove(ptcpn);
      comp.commit();
    }
  }

}
