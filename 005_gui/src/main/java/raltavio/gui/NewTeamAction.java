/*
 * Asks the user through NewTeamDialog which team to add. If a team comes back, it commits,
 * notifies the listener and opens the team editor.
 */
package raltavio.gui;

import raltavio.raltavio.data.Team;

public class NewTeamAction extends AbstractAction {


    private final CompetitionGUICtrl comp;
    private final AddListener<Team> listener;
    /**
     * Passed to the dialog to limit the choices to countries.
     */
    private final boolean countriesOnly; 


    public NewTeamAction(CompetitionGUICtrl comp,
      AddListener<Team> listener) {
	this(comp, listener, false);
    }

    public NewTeamAction(CompetitionGUICtrl comp,
      AddListener<Team> listener, boolean countriesOnly) {
	this.comp = comp;
	this.listener = listener;
	this.countriesOnly = countriesOnly;
    }

    protected void actionPerformed() {
	Team team = new NewTeamDialog(comp, countriesOnly).newTeam();
	// A null team means the dialog was cancelled, so nothing is committed.
	if(team != null) {
	    comp.commit();
	    listener.addPerformed(team);
	    comp.openTeamEditor(team);
	}
    }

}
