/*
 * Dialog that asks for an event type, a cup type and a name, then builds the Series objects for a
 * new user-rules series, optionally starting each one from a given Series. The constructor lays
 * out the input fields and the OK/Cancel buttons. newSeries shows the dialog and reads
 * seriesConfigured, which only dialogApproved sets. When it is set, newSeries maps the two combo
 * selections to one to four Series; otherwise it returns null.
 */
package raltavio.gui.userrules;

import raltavio.raltavio.EventFormat;
import raltavio.raltavio.EventType;
import raltavio.raltavio.userrules.Series;
import raltavio.gui.Dialog;
import raltavio.gui.RaltavioGUI;
import raltavio.gui.Label;
import raltavio.swing.ComboBox;
import raltavio.swing.TableLayout;
import raltavio.swing.TextField;

public class NewSeriesDialog extends Dialog {
	/**
	 * Template for every Series built by createSeries, or null to start from an empty Series.
	 */
	private final Series copySeries; 

	private ComboBox seriesType;
	private ComboBox cupType;
	private TextField seriesName;

	/**
	 * Stays false unless dialogApproved accepts the input, so closing the dialog any other way
	 * makes newSeries return null.
	 */
	private boolean seriesConfigured;

	public NewSeriesDialog() {
		this(null);
	}

	public NewSeriesDialog(Series copySeries) {
		super("newSeries.title");
		this.copySeries = copySeries;
		
		TableLayout layout = new TableLayout(getContentPane(), 2, 1);
		// Row 0 of the outer layout holds this three-row field group; row 1 receives the OK/Cancel
		// buttons.
		TableLayout.Group topgrp = layout.addGroup(layout.newGroup(3, 2), 0, 0);

		String[] typeChoices = new String[3];
		typeChoices[0] = RaltavioGUI.getString("newevent.type.normal");
		typeChoices[1] = RaltavioGUI.getString("newevent.type.syncro");
		typeChoices[2] = RaltavioGUI.getString("newevent.type.team");
		// The order of these choices must match the switch in newSeries: index 0 is NORMAL, 1 is
		// SYNCRO and 2 is TEAM.
		seriesType = (ComboBox)topgrp.addComponent(new ComboBox("newSeries.type", typeChoices, typeChoices[0], null), 0, 1);
		topgrp.addComponent(new Label(seriesType), 0, 0);
		
		typeChoices = new String[4];
		typeChoices[0] = RaltavioGUI.getRaltavioString("rules.comp_type.single");
		typeChoices[1] = RaltavioGUI.getRaltavioString("rules.comp_type.two");
		typeChoices[2] = RaltavioGUI.getRaltavioString("rules.comp_type.three");
		typeChoices[3] = RaltavioGUI.getRaltavioString("rules.comp_type.three_2");
		// The selected index picks the branch in newSeries: 0 gives one Series, 1 gives two, 2
		// gives three, and 3 falls through to the last branch, which gives four.
		cupType = (ComboBox)topgrp.addComponent(new ComboBox("newSeries.cupType", typeChoices, typeChoices[0], null), 1, 1);
		topgrp.addComponent(new Label(cupType), 1, 0);
		
		seriesName = (TextField)topgrp.addComponent(new TextField("newSeries.name", "", 20, 20, null), 2, 1);
		topgrp.addComponent(new Label(seriesName), 2, 0);
		
		createOkCancel(layout, layout.getRootGroup(), 1, 0);
		
		pack();
		setResizable(false);
		setLocationRelativeTo(null);
	}
	
	/**
	 * Each call returns a new Series object, so the entries of a returned array are separate
	 * objects that share only the name and event type.
	 */
	private Series createSeries(EventType eventType) {
		Series series;
		if (copySeries != null) {
			series = new Series(copySeries);
		} else {
			series = new Series();
			// Only a Series built from scratch is set to one round here; a copied one keeps
			// whatever the copy constructor gives it.
			series.rounds = 1;
		}
		series.name = seriesName.getText();
		series.setEventType(eventType);
		return series;
	}
	
	public Series[] newSeries() {
		setVisible(true);
		if (seriesConfigured) {
			EventType eventType;
			switch (seriesType.getSelectedIndex()) {
			case 0:
				eventType = EventType.NORMAL;
				break;
			case 1:
				eventType = EventType.SYNCRO;
				break;
			case 2:
				eventType = EventType.TEAM;
				break;
			default:
				throw new IllegalStateException("wrong event type");
			}
			// The system number equals the cup index. Phases run 0, then any middle phases, then
			// PHASE_FINAL; for example, index 2 gives phases 0, 2 and PHASE_FINAL, all with system
			// 2.
			if (cupType.getSelectedIndex() == 0) {
				Series series = createSeries(eventType);
				series.system = 0;
				series.phase = 0;
				series.copyDivesCount = null;
				series.copyDivesOffset = null;
				return new Series[] { series };
			} else if (cupType.getSelectedIndex() == 1) {
				Series first = createSeries(eventType);
				first.system = 1;
				first.phase = 0;
				// Copy-dive settings inherited from copySeries are kept; only when the count is
				// null are the count and offset both set to 0.
				if (first.copyDivesCount == null) {
					first.copyDivesCount = 0;
					first.copyDivesOffset = 0;
				}
				
				Series last = createSeries(eventType);
				last.system = 1;
				last.phase = EventFormat.PHASE_FINAL;
				// The final phase never carries copy-dive settings.
				last.copyDivesCount = null;
				last.copyDivesOffset = null;
				
				return new Series[] { first, last };
			} else if (cupType.getSelectedIndex() == 2) {
				Series first = createSeries(eventType);
				first.system = 2;
				first.phase = 0;
				if (first.copyDivesCount == null) {
					first.copyDivesCount = 0;
					first.copyDivesOffset = 0;
				}
				
				Series second = createSeries(eventType);
				second.system = 2;
				second.phase = 2;
				second.copyDivesCount = 0;
				second.copyDivesOffset = 0;
				
				Series last = createSeries(eventType);
				last.system = 2;
				last.phase = EventFormat.PHASE_FINAL;
				last.copyDivesCount = null;
				last.copyDivesOffset = null;
				
				return new Series[] { first, second, last };
			} else {
				Series first = createSeries(eventType);
				first.system = 3;
				first.phase = 0;
				if (first.copyDivesCount == null) {
					first.copyDivesCount = 0;
					first.copyDivesOffset = 0;
				}

				Series second = createSeries(eventType);
				second.system = 3;
				second.phase = 3;
				second.copyDivesCount = 0;
				second.copyDivesOffset = 0;
				
				Series third = createSeries(eventType);
				third.system = 3;
				third.phase = 4;
				third.copyDivesCount = 0;
				third.copyDivesOffset = 0;
				
				Series last = createSeries(eventType);
				last.system = 3;
				last.phase = EventFormat.PHASE_FINAL;
				last.copyDivesCount = null;
				last.copyDivesOffset = null;
				
				return new Series[] { first, second, third, last };
			}
		}
		return null;
	}

	@Override
	protected void dialogApproved() {
		// A non-null name closes the dialog as approved; otherwise focus goes back to the name
		// field and the dialog stays open.
		if (seriesName.getText() != null) {
			seriesConfigured = true;
			dispose();
		} else {
			seriesName.requestFocus();
		}
	}

}
