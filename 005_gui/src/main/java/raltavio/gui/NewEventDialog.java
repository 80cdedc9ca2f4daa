/*
 * Lets the user choose an event type, a ruleset and a series, then creates the event in the
 * competition. The series list is loaded from the chosen ruleset and then narrowed to the chosen
 * type, so a change of ruleset or type refills the series combo. The OK button stays enabled only
 * while a series is selected. newEvent shows the dialog and reads the selections once setVisible
 * returns, but only if dialogApproved set eventConfigured.
 */
package raltavio.gui;

import raltavio.raltavio.EventType;
import raltavio.raltavio.Ruleset;
import raltavio.raltavio.SeriesRules;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.cmp.SeriesSpecNameCmp;
import raltavio.swing.ComboBox;
import raltavio.swing.PopupPaneFactory;
import raltavio.swing.TableLayout;
import raltavio.swing.ValuePopupButton;
import raltavio.swing.WidthManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewEventDialog extends Dialog {


    private final CompetitionGUICtrl comp;
    private final ComboBox typeChoice;
    private final ValuePopupButton rulesetChoice;
    private final ComboBox seriesChoice;
    /**
     * Every series of the current ruleset, of all types, sorted by name; filterSeries picks from
     * it the entries that match the selected type.
     */
    private List<SeriesRules.SeriesSpec> seriesList;
    /**
     * Set only by dialogApproved, and only while a series is selected; if it stays false, newEvent
     * returns null.
     */
    private boolean eventConfigured;


    NewEventDialog(CompetitionGUICtrl comp) {
	super("newevent.title");
	this.comp = comp;
	TableLayout layout = new TableLayout(getContentPane(), 2, 1);
	TableLayout.Group topgrp =
	  layout.addGroup(layout.newGroup(3, 2), 0, 0);
	// The order of these labels must match the indices that getEventType maps: 0 is normal, 1 is
	// syncro, 2 is team.
	String[] typeChoices = new String[] {
	    RaltavioGUI.getString("newevent.type.normal"),
	    RaltavioGUI.getString("newevent.type.syncro"),
	    RaltavioGUI.getString("newevent.type.team") };
	typeChoice = (ComboBox)
	  topgrp.addComponent(new ComboBox("newevent.type", typeChoices,
	    typeChoices[0], new TypeChangeAction()), 0, 1);
	topgrp.addComponent(new Label(typeChoice), 0, 0);
	Ruleset defaultRuleset = comp.getDCGUI().getSeriesRules(
	  comp.getCompetitionCtrl().getDefaultRuleset(), comp);
	rulesetChoice =
	  (ValuePopupButton) topgrp.addComponent(new ValuePopupButton(
	    "newevent.ruleset", defaultRuleset, 20, new RulesetPopupFactory(),
	    new RulesetChangeAction(), RulesetFormat.INSTANCE), 1, 1);
	topgrp.addComponent(new Label(rulesetChoice), 1, 0);
	// Starts empty; the changeRuleset call below fills it from the default ruleset.
	seriesChoice = (ComboBox) topgrp.addComponent(new ComboBox(
	  "newevent.series", new Object[0], null, new SeriesChangeAction()),
	  2, 1);
	topgrp.addComponent(new Label(seriesChoice), 2, 0);
	WidthManager.layoutMaximumWidth(topgrp, 1);
	createOkCancel(layout, layout.getRootGroup(), 1, 0, "newevent.ok",
	  "newevent.cancel");
	// Must run after createOkCancel, because filterSeries calls setOkEnabled.
	changeRuleset(defaultRuleset.getRulesetName()); // Populate series
	pack();
	setResizable(false);
	setLocationRelativeTo(null);
    }

    public Event newEvent() {
	setVisible(true);
	if(eventConfigured) {
	    EventType type = getEventType();
	    Ruleset ruleset = (Ruleset) rulesetChoice.getValue();
	    String rulesetName = ruleset.getRulesetName();
	    // A user ruleset is registered with the competition before the event refers to it by name;
	    // changeRuleset does the same when a ruleset is picked.
	    if(rulesetName.startsWith("user:"))
		comp.getCompetitionCtrl().addUserRuleset(
		  comp.getUserRuleset(rulesetName), false);
	    SeriesRules.SeriesSpec series = (SeriesRules.SeriesSpec)
	      seriesChoice.getSelectedItem();
	    return comp.getCompetitionCtrl().newEvent(type, rulesetName,
	      series.series);
	}
	return null;
    }

    /**
     * Keeps the current series if it still matches the type, otherwise selects the first match;
     * with no match it clears the selection and disables OK. For example, switching from normal to
     * team while a normal series is selected drops that series and selects the first team series
     * by name.
     */
    private void filterSeries() {
	SeriesRules.SeriesSpec curSeries =
	  (SeriesRules.SeriesSpec) seriesChoice.getSelectedItem();
	List<SeriesRules.SeriesSpec> filtered =
	  new ArrayList<SeriesRules.SeriesSpec>();
	SeriesRules.SeriesSpec selected = null;
	EventType type = getEventType();
	for(SeriesRules.SeriesSpec series : seriesList) {
	    if(series.type == type) {
		filtered.add(series);
		if(curSeries != null && curSeries.equals(series))
		    selected = curSeries;
	    }
	}
	seriesChoice.setItems(filtered.toArray());
	if(selected != null) {
	    seriesChoice.setSelectedItem(selected);
	    setOkEnabled(true);
	} else {
	    if(filtered.isEmpty()) {
		seriesChoice.setSelectedIndex(-1);
		setOkEnabled(false);
	    } else {
		seriesChoice.setSelectedIndex(0);
		setOkEnabled(true);
	    }
	}
    }

    private EventType getEventType() {
	// With no selected type the index is -1, which falls to the exception.
	switch(typeChoice.getSelectedIndex()) {
	  case 0:
	    return EventType.NORMAL;
	  case 1:
	    return EventType.SYNCRO;
	  case 2:
	    return EventType.TEAM;
	  default:
	    throw new IllegalStateException();
	}
    }

    private void changeRuleset(String rulesetName) {
	if(rulesetName.startsWith("user:"))
	    comp.getCompetitionCtrl().addUserRuleset(
	      comp.getUserRuleset(rulesetName), false);
	List<SeriesRules.SeriesSpec> seriesList =
	  comp.getCompetitionCtrl().getSeriesRules(rulesetName).
	  getSeriesList();
	// Sorts the returned list in place, so the popup shows the series in name order.
	Collections.sort(seriesList, SeriesSpecNameCmp.INSTANCE);
	this.seriesList = seriesList;
	filterSeries();
    }

    @Override
    protected void dialogApproved() {
	// Without a series there is nothing to create, so approval is ignored and the dialog stays
	// open.
	if(seriesChoice.getSelectedItem() != null) {
	    eventConfigured = true;
	    dispose();
	}
    }


    private final class TypeChangeAction extends AbstractActionListener {
	protected void actionPerformed() {
	    filterSeries();
	}
    }

    private final class RulesetChangeAction extends AbstractActionListener {
	protected void actionPerformed() {
	    changeRuleset(((Ruleset) rulesetChoice.getValue()).
	      getRulesetName());
	}
    }

    private final class SeriesChangeAction extends AbstractActionListener {
	protected void actionPerformed() {
	    if(seriesChoice.getSelectedItem() != null)
		setOkEnabled(true);
	    else
		setOkEnabled(false);
	}
    }

    /**
     * Opens the ruleset picker with the current ruleset preselected.
     */
    private final class RulesetPopupFactory implements PopupPaneFactory {
	public RuleSelPane createPopupPane() {
	    return new RuleSelPane(comp.getDCGUI(), comp.getDCGUI().
	      getSeriesRulesets(comp), ((Ruleset) rulesetChoice.getValue()).
	      getRulesetName());
	}
    }

}
