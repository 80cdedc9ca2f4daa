/*
 * A Swing panel that edits one participant's basic properties and lists the events the participant
 * is entered in. Most editable fields save through a ChangeParticipantAction subclass: it reloads
 * the participant by primary key, applies the single change, stores it, commits, and swaps the
 * panel's participant for the stored copy. The two team selectors save through the participant
 * controller's setTeam and setTeam2 instead. The constructor registers the panel for participant
 * deletion and for team, event and participant-event changes. closePane removes those
 * registrations and runs before the host is told the panel closed.
 */
package raltavio.gui;

import raltavio.raltavio.AlreadyEnteredException;
import raltavio.raltavio.ParticipantCtrl;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.Team;
import raltavio.raltavio.data.cmp.EventNameCmp;
import raltavio.swing.CheckBox;
import raltavio.swing.ComboBox;
import raltavio.swing.GaplessLayoutStyle;
import raltavio.swing.IntField;
import raltavio.swing.ListCellFormat;
import raltavio.swing.ListComponent;
import raltavio.swing.PopupPaneFactory;
import raltavio.swing.TableLayout;
import raltavio.swing.TextField;
import raltavio.swing.ValuePopupButton;
import raltavio.swing.WidthManager;
import raltavio.ui.event.CompetitionDataEvent;
import raltavio.ui.event.EntityDeletedEvent;
import raltavio.ui.event.EventsChangedEvent;
import raltavio.ui.event.PtcpnEventsChangedEvent;
import raltavio.ui.event.TeamsChangedEvent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

public class PtcpnProps	extends JPanel
					implements CloseablePane, EntityDeleteListener, ActionHostPane, CompChangeListener
{
	private final PanelHost host;
	private final CompetitionGUICtrl comp;
	/**
	 * Not final because every successful store or team change replaces it with the instance the
	 * controller returned; later edits and title lookups start from that copy.
	 */
	private Participant ptcpn;
	private final ParticipantCtrl pc;
	private final ValuePopupButton team1Sel;
	private final ValuePopupButton team2Sel;
	private final ListComponent eventsList;

	private final List<Action> paneActions = new ArrayList<Action>(2);

	PtcpnProps(	PanelHost host,
				CompetitionGUICtrl comp,
				Participant ptcpn)
	{
		this.host = host;
		this.comp = comp;
		this.ptcpn = ptcpn;
		this.pc = comp.getPtcpnCtrl();
		RaltavioGUI D = comp.getDCGUI();

		// The basic properties panel goes in cell (0,0) and the events panel in cell (0,1) of this
		// outer layout.
		TableLayout layout1 = new TableLayout(this, 1, 2);

		final JPanel propsPanel = new JPanel();
		propsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		propsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		propsPanel.setBorder(new TitledBorder(D.getString("ptcpnprops.basic.label")));
		layout1.addComponent(propsPanel, 0, 0);
		TableLayout layout = new TableLayout(propsPanel, 2, 1);

		// Nine rows of two columns: each row has its label in column 0 and its input in column 1,
		// rows 0 through 8.
		final TableLayout.Group topgrp = layout.addGroup(layout.newGroup(9, 2), 0, 0);
		final TextField fnameField = (TextField) topgrp.addComponent(
			new TextField("ptcpnprops.fname", ptcpn.getLastName(), 30, 100, new LastNameListener()), 0, 1);
		topgrp.addComponent(new Label(fnameField), 0, 0);

		final TextField nameField = (TextField) topgrp.addComponent(
			new TextField("ptcpnprops.gname", ptcpn.getFirstName(), 30, 100, new FirstNameListener()), 1, 1);
		topgrp.addComponent(new Label(nameField), 1, 0);

		// Both team selectors take their initial value from the controller; the argument 1 makes
		// the popup factory and listener work on the first team slot, and 2 on the second.
		this.team1Sel = (ValuePopupButton) topgrp.addComponent( 
			new ValuePopupButton("ptcpnprops.team", pc.getTeam(ptcpn), 29,
			new TeamSelPopupFactory(1),
			new TeamListener(1),
			new TeamNatNameFormat(comp.getTeamCtrl())), 2, 1);
		topgrp.addComponent(new Label(team1Sel), 2, 0);
		// One listener serves both selectors because it reads the team from whichever button
		// raised the event.
		final TeamOpenListener teamOpenListener = new TeamOpenListener();
		this.team1Sel.setClickListener(teamOpenListener);

		this.team2Sel = (ValuePopupButton) topgrp.addComponent( 
			new ValuePopupButton("ptcpnprops.team2", pc.getTeam2(ptcpn), 29,
			new TeamSelPopupFactory(2),
			new TeamListener(2),
			new TeamNatNameFormat(comp.getTeamCtrl())), 3, 1);
		topgrp.addComponent(new Label(team2Sel), 3, 0);
		this.team2Sel.setClickListener(teamOpenListener);

		final IntField yobField = (IntField) topgrp.addComponent(	
			new IntField("ptcpnprops.year", ptcpn.getYearOfBirth(), 0, 10000, 1, new YobListener()), 4, 1);
		topgrp.addComponent(new Label(yobField), 4, 0);

		// Builds a month list whose index equals the month number: the locale's first 12 names are
		// shifted to indexes 1 to 12, or all names are shifted when fewer than 13 are returned.
		// For example, a birth month of 3 selects months[3], the third name, and MonthListener
		// stores the selected index 3 back. A stored birth month outside the array's range fails
		// here.
		final String[] months1 = DateFormatSymbols.getInstance().getMonths();
		final String[] months;
		if (months1.length > 12) {
			months = new String[13];
			System.arraycopy(months1, 0, months, 1, 12);
		} else {
			months = new String[months1.length+1];
			System.arraycopy(months1, 0, months, 1, months1.length);
		}
		// 0 means unknown month
		months[0] = "";
		final ComboBox monthField = (ComboBox) topgrp.addComponent( 
			new ComboBox("ptcpnprops.month", months,
				months[ptcpn.getBirthMonth()], new MonthListener()), 5, 1);
		topgrp.addComponent(new Label(monthField), 5, 0);

		// Only FEMALE and MALE are offered; GenderFormat turns them into localized labels.
		final ComboBox genderField = (ComboBox) topgrp.addComponent( 
			new ComboBox("ptcpnprops.gender",
				new raltavio.competition.Participant.Gender[]{	raltavio.competition.Participant.Gender.FEMALE,
											raltavio.competition.Participant.Gender.MALE},
				ptcpn.getGender(), new GenderListener()), 6, 1);
		genderField.setListCellFormat(new GenderFormat());
		topgrp.addComponent(new Label(genderField), 6, 0);

		final TextField licField = (TextField) topgrp.addComponent( 
			new TextField("ptcpnprops.license", ptcpn.getLicense(), 30, 100,
				new LicenseListener()), 7, 1);
		topgrp.addComponent(new Label(licField), 7, 0);

		final TextField comField = (TextField) topgrp.addComponent( 
			new TextField("ptcpnprops.comment", ptcpn.getComment(), 30, 100,
				new CommentListener()), 8, 1);
		topgrp.addComponent(new Label(comField), 8, 0);

		// Gives the text fields and team buttons one common width so the inputs line up.
		WidthManager.layoutMaximumWidth(new JComponent[] {fnameField, nameField, team1Sel, team2Sel, licField, comField});

		// The checkbox sits in row 1 of the properties layout, below the nine-row group.
		final CheckBox oktock = (CheckBox) layout.addComponent( 
			new CheckBox(comp.getString("ptcpnprops.compete.label"), ptcpn.getOkToCompete(), new OkToCListener()), 1, 0);

		final JPanel eventsPanel = new JPanel();
		eventsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		eventsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		eventsPanel.setBorder(new TitledBorder(D.getString("ptcpnprops.events.label")));
		layout1.addComponent(eventsPanel, 0, 1);
		final TableLayout eventsLayout = new TableLayout(eventsPanel, 1, 1);
		eventsLayout.setLayoutStyle(GaplessLayoutStyle.INSTANCE);
		// The same load-and-sort-by-name as updateEvents, so the initial list matches later
		// refreshes.
		final List<Event> events = pc.getEvents(ptcpn);
		Collections.sort(events, new EventNameCmp(comp.getEventCtrl()));
		this.eventsList = new ListComponent(events, 30, new EventListener());
		this.eventsList.setListCellFormat(new EventNameFormat(comp.getEventCtrl()));
		final JScrollPane eventsSP = (JScrollPane) eventsLayout.addComponent(
				this.eventsList.createScrollPane(20), 0, 0);
		// Capping the maximum size at the preferred size stops the layout from stretching the list
		// pane.
		eventsSP.setMaximumSize(eventsSP.getPreferredSize());

		// Each registration here has a matching removal in closePane; a registration added without
		// one would outlive the panel.
		this.comp.addEntityDeleteListener(Participant.class, this);
		
		this.comp.addCompChangeListener(TeamsChangedEvent.class, this);
		this.comp.addCompChangeListener(EventsChangedEvent.class, this);
		this.comp.addCompChangeListener(PtcpnEventsChangedEvent.class, this);

		this.paneActions.add(new DeletePtcpnAction(this.comp, ptcpn));
		this.paneActions.add(new EnterInEventAction());
		this.paneActions.add(new NewPtcpnAction(this.comp, new AddPtcpnListener()));
	}

	/**
	 * Always returns true; entityDeleted and AddPtcpnListener call it before telling the host the
	 * panel closed, so the listeners are gone by then.
	 */
	public boolean closePane() {
		this.comp.removeEntityDeleteListener(Participant.class, this);
		this.comp.removeCompChangeListener(TeamsChangedEvent.class, this);
		this.comp.removeCompChangeListener(EventsChangedEvent.class, this);
		this.comp.removeCompChangeListener(PtcpnEventsChangedEvent.class, this);
		return true;
	}

	public Participant getParticipant()
	{
		return this.ptcpn;
	}

	/**
	 * Compares primary keys rather than instances, because ptcpn is replaced by a fresh stored
	 * copy after each edit.
	 */
	public boolean isPtcpn(Participant other)
	{
		return this.ptcpn.getPk().equals(other.getPk());
	}

	/**
	 * Falls back to the unnamed label when the participant has no name in the competition's name
	 * format.
	 */
	public String getTitle() {
		String name = ptcpn.getName(this.comp.getNameFormat());
		if (name == null)
			return this.comp.getString("label.unnamed");
		return name;
	}

	/**
	 * A team change re-reads both selectors from the controller; any event change reloads the
	 * list, while a participant-event change reloads it only when its subject is this participant.
	 */
	public void compChanged(CompetitionDataEvent event) 
	{
		if (event instanceof TeamsChangedEvent) {
			team1Sel.setValue(pc.getTeam(ptcpn));
			team2Sel.setValue(pc.getTeam2(ptcpn));
		} else if (event instanceof EventsChangedEvent) {
			updateEvents();
		} else if (event instanceof PtcpnEventsChangedEvent) {
			if (isPtcpn(((PtcpnEventsChangedEvent) event).getSubject()))
				updateEvents();
		}
	}

	private void updateEvents()
	{
		final List<Event> events = pc.getEvents(ptcpn);
		Collections.sort(events, new EventNameCmp(comp.getEventCtrl()));
		eventsList.setList(events);
	}

	/**
	 * Base for the single-field listeners: a subclass only says how to copy the field's value from
	 * the source component onto the participant.
	 */
	private abstract class ChangeParticipantAction implements ActionListener
	{
		abstract void change(Participant ptcpn, Object source);

		public void actionPerformed(ActionEvent event)
		{
			// Edits arriving after the competition is destroyed are dropped.
			if (comp.isDestroyed())
				return;
			// Reloading by key applies the change to the current stored state; a null result means
			// the participant was deleted, and the edit is ignored.
			Participant t = pc.getParticipant(ptcpn.getPk());
			if (t == null)
				// ptcpn deleted
				return;
			change(t, event.getSource());
			// The instance returned by store becomes the panel's participant, and the title is
			// refreshed because a name edit may have changed it.
			t = pc.store(t);
			comp.commit();
			ptcpn = t;
			host.updatePanelTitle(PtcpnProps.this, getTitle());
		}
	}	// ChangeParticipantAction

	/**
	 * Trims the text and writes it back, so the field shows exactly what is stored; null text is
	 * stored as null.
	 */
	private class LastNameListener extends ChangeParticipantAction {
		void change(Participant ptcpn, Object source) {
			String s = ((TextField) source).getText();
			if (s != null) {
				s = s.trim();
				((TextField) source).setText(s);
			}
			ptcpn.setLastName(s);
		}
	}

	private class FirstNameListener extends ChangeParticipantAction {
		void change(Participant ptcpn, Object source) {
			String s = ((TextField) source).getText();
			if (s != null) {
				s = s.trim();
				((TextField) source).setText(s);
			}
			ptcpn.setFirstName(s);
		}
	}

	/**
	 * License and comment text are stored as typed, without trimming.
	 */
	private class LicenseListener extends ChangeParticipantAction {
		void change(Participant ptcpn, Object source) {
			ptcpn.setLicense(((TextField) source).getText());
		}
	}

	private class CommentListener extends ChangeParticipantAction {
		void change(Participant ptcpn, Object source) {
			ptcpn.setComment(((TextField) source).getText());
		}
	}

	private class OkToCListener extends ChangeParticipantAction {
		void change(Participant ptcpn, Object source) {
			ptcpn.setOkToCompete(((CheckBox) source).isSelected());
		}
	}

	private class YobListener extends ChangeParticipantAction {
		void change(Participant ptcpn, Object source) {
			ptcpn.setYearOfBirth(((IntField) source).getIntValue());
		}
	}

	private class GenderListener extends ChangeParticipantAction {
		void change(Participant ptcpn, Object source) {
			ptcpn.setGender((raltavio.competition.Participant.Gender) ((ComboBox) source).getSelectedItem());
		}
	}

	/**
	 * The selected index is the month number because of the shifted month list; index 0 means
	 * unknown.
	 */
	private class MonthListener extends ChangeParticipantAction {
		void change(Participant ptcpn, Object source) {
			ptcpn.setBirthMonth(((ComboBox) source).getSelectedIndex());
		}
	}

	public List<Action> getPaneActions() {
		return paneActions;
	}

	/**
	 * Closes the panel only when the deleted participant's key matches this panel's participant.
	 */
	public void entityDeleted(EntityDeletedEvent e) {
		final Participant ptcpn = (Participant) e.getSubject();
		if (ptcpn.getPk().equals(this.ptcpn.getPk())) {
			closePane();
			this.host.panelClosed(this);
		}
	}


	private final class TeamSelPopupFactory	implements PopupPaneFactory
	{
		private final int which;

		TeamSelPopupFactory(int which)
		{
			this.which = which;
		}

		public TeamSelectPopup createPopupPane()
		{
			// A which value of 1 reads the first team; any other value reads the second.
			final Team t =
				(which == 1) ? pc.getTeam(ptcpn) : pc.getTeam2(ptcpn);
			return new TeamSelectPopup(comp, t, true);
		}
	}	// TeamSelPopupFactory

	private final class TeamListener implements ActionListener
	{
		private final int which;

		TeamListener(int which)
		{
			this.which = which;
		}

		/**
		 * Takes the chosen team from the button and sets it in the slot this listener serves. When
		 * the controller returns an updated participant, the team is read back from it and shown,
		 * so the button matches what was stored. Commit and the title update run even when the
		 * controller returns null.
		 */
		public void actionPerformed(ActionEvent event)
		{
			if (comp.isDestroyed())
				return;
			Team team =
				(Team) ((ValuePopupButton) event.getSource()).getValue();
			final Participant p;
			if (which == 1) {
				p = pc.setTeam(ptcpn, team);
				if (p != null)
					team = pc.getTeam(p);
			} else {
				p = pc.setTeam2(ptcpn, team);
				if (p != null)
					team = pc.getTeam2(p);
			}

			comp.commit();
			if (p != null) {
				ptcpn = p;
				((ValuePopupButton) event.getSource()).setValue(team);
			}
			host.updatePanelTitle(PtcpnProps.this, getTitle());
		}
	}	// TeamListener


	/**
	 * Opens the diver editor for this participant's entry in the selected event; nothing happens
	 * with no selection or no entry.
	 */
	private final class EventListener extends AbstractAction1
	{
		protected void actionPerformed() 
		{
			final Event event =	(Event) eventsList.getSelectedValue();
			if (event != null) {
				Diver diver = comp.getDiverCtrl().getDiver(event, ptcpn);
				if (diver != null) {
					// view event details
					comp.openDiverEditor(diver);
				}
			}
		}
	}	// EventListener

	/**
	 * Opens the team editor for the team shown on the clicked selector; an empty selector does
	 * nothing.
	 */
	private final class TeamOpenListener extends AbstractAction1
	{
		protected void internalActionPerformed(Object source)
		{
			Team team =	(Team) ((ValuePopupButton) source).getValue();
			if (team != null) {
				comp.openTeamEditor(team);
			}
		}
	}	// TeamOpenListener


	private final class EventSelectFactory
		extends AbstractActionListener
		implements PopupPaneFactory
	{
		public EventSelectPopup createPopupPane()
		{
			// The popup starts with no event selected and reports its choice back to this factory.
			final EventSelectPopup p = new EventSelectPopup(comp, null);
			p.addActionListener(this);
			return p;
		}

		protected void internalActionPerformed(ActionEvent e) 
		{
			final EventSelectPopup p = (EventSelectPopup) e.getSource();
			Event event = p.getValue();
			boolean keepStartList = true;
			// When the event already has a start list, the user chooses to keep or remove it; a
			// result of 2 or -1 aborts without changes, and 1 removes the list.
			if (comp.getEventCtrl().hasStartList(event)) {
				int sel = RaltavioGUI.showOptionDialog("keep_start_list",
						new String[] {".keep", ".remove", "cancel"});
				if (sel == 2 || sel == -1)
					return;
				if (sel == 1)
					keepStartList = false;
			}
			// A null diver ends the action before any participant is set or any commit.
			Diver diver = comp.getEventCtrl().newDiver(event, keepStartList);
			if (diver == null)
				return;
			try {
				diver = comp.getDiverCtrl().setParticipant(diver, ptcpn, event);
			} catch (AlreadyEnteredException ex) {
				RaltavioGUI.showErrorMessage("msg.already_entered");
				// Rolls back so the diver created just above does not remain when the participant
				// is already entered.
				comp.rollback();
				return;
			}
			comp.commit();
			// The popup stays open when setParticipant returned null.
			if (diver != null) {
				p.closePopup();
			}
		}
	}	// EventSelectFactory

	private final class EnterInEventAction extends OpenPopupAction
	{
		EnterInEventAction()
		{
			super(new EventSelectFactory());
		}
	}	// EnterInEventAction


	/**
	 * Once a new participant has been added through this panel's action, this panel closes itself.
	 */
	private final class AddPtcpnListener implements AddListener<Participant>
	{
		public void addPerformed(Participant object) 
		{
			closePane();
			host.panelClosed(PtcpnProps.this);
		}
	}	// AddPtcpnListener


	/**
	 * Any value other than the two genders, null included, is shown as an empty string.
	 */
	private final class GenderFormat implements ListCellFormat
	{
		public String formatCell(Object value)
		{
			if (value == raltavio.competition.Participant.Gender.MALE)
				return RaltavioGUI.getString("ptcpnprops.gender.value.male");
			if (value == raltavio.competition.Participant.Gender.FEMALE)
				return RaltavioGUI.getString("ptcpnprops.gender.value.female");
			return "";
		}
	}

}
