/*
 * Creates a new participant, commits the change, reports it to the add listener and opens the
 * participant editor.
 */
package raltavio.gui;

import raltavio.raltavio.data.Participant;

public class NewPtcpnAction extends AbstractAction {


    private final CompetitionGUICtrl comp;
    private final AddListener<Participant> listener;


    public NewPtcpnAction(CompetitionGUICtrl comp,
      AddListener<Participant> listener) {
	this.comp = comp;
	this.listener = listener;
    }

    protected void actionPerformed() {
	Participant p = comp.getCompetitionCtrl().newPtcpn();
	comp.commit();
	listener.addPerformed(p);
	comp.openPtcpnEditor(p);
    }

}
