/*
 * Offers a list of team sources and builds the chosen team. The list holds an "other" entry, then
 * recent team names that are not yet clubs in the competition, then the countries not yet present,
 * sorted for the competition locale. When countriesOnly is set, only the countries are offered.
 * newTeam shows the dialog and builds a team only if dialogApproved set teamSelected.
 */
package raltavio.gui;

import raltavio.raltavio.FINACountry;
import raltavio.raltavio.data.Team;
import raltavio.swing.ComboBox;
import raltavio.swing.TableLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NewTeamDialog extends Dialog {


    private final CompetitionGUICtrl comp;
    private final ComboBox teamChoice;
    private List<TeamChoice> teams;
    private boolean teamSelected;


    /**
     * Wraps one combo entry: null stands for a blank new team, otherwise a RecentTeam or a
     * FINACountry; toString gives the label shown in the combo.
     */
    private final class TeamChoice {
	final Object choice;
	TeamChoice() {
	    choice = null;
	}
	TeamChoice(RecentTeam rt) {
	    choice = rt;
	}
	TeamChoice(FINACountry country) {
	    choice = country;
	}
	public String toString() {
	    if(choice == null)
		return RaltavioGUI.getString("newteam.choice.other");
	    if(choice instanceof FINACountry)
		return ((FINACountry) choice).getName(comp.
		  getCompetitionCtrl().getLocale());
	    return ((RecentTeam) choice).getName();
	}
    }


    NewTeamDialog(CompetitionGUICtrl comp, boolean countriesOnly) {
	super("newteam.title");
	this.comp = comp;
	TableLayout layout = new TableLayout(getContentPane(), 2, 1);
	TableLayout.Group topgrp =
	  layout.addGroup(layout.newGroup(1, 2), 0, 0);

	/* Teams */
	List<TeamChoice> choices = new ArrayList<TeamChoice>();
	if(!countriesOnly) {
	    choices.add(new TeamChoice());
	    // Recent names already used by a club in the competition are left out, so the same club is
	    // not offered twice.
	    Set<String> haveClubs = new HashSet<String>();
	    for(Team t : comp.getCompetitionCtrl().getClubs())
		haveClubs.add(t.getName());
	    for(RecentTeam rt : comp.getDCGUI().getRecentTeamNames()) {
		if(!haveClubs.contains(rt.getName()))
		    choices.add(new TeamChoice(rt));
	    }
	}
	// Countries are matched on nationality code; those already present are dropped and the rest
	// are sorted by their names in the competition locale.
	Set<String> haveCountries = new HashSet<String>();
	for(Team t : comp.getCompetitionCtrl().getCountries())
	    haveCountries.add(t.getNationality());
	List<FINACountry> countries = new ArrayList<FINACountry>();
	for(FINACountry f : FINACountry.values()) {
	    if(!haveCountries.contains(f.getCode()))
		countries.add(f);
	}
	Collections.sort(countries, new FINACountry.
	  Comparator(comp.getCompetitionCtrl().getLocale()));
	for(FINACountry f : countries)
	    choices.add(new TeamChoice(f));
	teamChoice = (ComboBox) topgrp.addComponent(new ComboBox(
	  "newteam.team", choices.toArray(), choices.get(0), null), 0, 1);
	topgrp.addComponent(new Label(teamChoice), 0, 0);

	createOkCancel(layout, layout.getRootGroup(), 1, 0, "ok", "cancel");
	pack();
	setResizable(false);
	setLocationRelativeTo(null);
    }

    public Team newTeam() {
	setVisible(true);
	if(teamSelected) {
	    TeamChoice tc = (TeamChoice) teamChoice.getSelectedItem();
	    if(tc.choice == null)
		return comp.getCompetitionCtrl().newTeam();
	    if(tc.choice instanceof FINACountry)
		return comp.getCompetitionCtrl().newTeam((FINACountry)
		  tc.choice);
	    // A recent team becomes a fresh team whose name and short name are copied over, then
	    // stored through the team controller.
	    RecentTeam rt = (RecentTeam) tc.choice;
	    Team t = comp.getCompetitionCtrl().newTeam();
	    t.setName(rt.getName());
	    t.setShortName(rt.getShortName());
	    comp.getTeamCtrl().store(t);
	    return t;
	}
	return null;
    }

    @Override
    protected void dialogApproved() {
	// Set before calling the superclass, so newTeam sees it once the dialog has closed.
	teamSelected = true;
	super.dialogApproved();
    }

}
