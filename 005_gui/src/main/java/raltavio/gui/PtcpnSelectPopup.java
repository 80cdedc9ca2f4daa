/*
 * A popup that lists every participant of the competition, sorted by name and searchable, with a
 * button to create a new participant. Picking a list entry or creating a participant stores it as
 * the popup's value and fires the popup's action. When asked for an empty choice, a null entry
 * heads the list, shown with the no-participant label, so the caller can clear the selection.
 */
package raltavio.gui;

import raltavio.raltavio.ParticipantCtrl;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.cmp.PtcpnNameCmp;
import raltavio.swing.Button;
import raltavio.swing.GaplessLayoutStyle;
import raltavio.swing.ListComponent;
import raltavio.swing.PopupPane;
import raltavio.swing.TableLayout;
import raltavio.swing.WidthManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PtcpnSelectPopup extends PopupPane
	implements ActionListener, AddListener<Participant>
{
	private final ListComponent list;
	private Participant selectedParticipant;

	public PtcpnSelectPopup(CompetitionGUICtrl comp,
							Participant selectedParticipant)
	{
		// Without the empty choice, a participant always has to be picked or created.
		this(comp, selectedParticipant, false);
	}

	public PtcpnSelectPopup(CompetitionGUICtrl comp,
							Participant selectedParticipant,
							boolean addEmptyChoice)
	{
		final TableLayout layout = new TableLayout(this, 2, 1);
		layout.setLayoutStyle(GaplessLayoutStyle.INSTANCE);
		List<Participant> ptcpns =
			comp.getCompetitionCtrl().getParticipants();
		Collections.sort(ptcpns, new PtcpnNameCmp(comp.getNameFormat()));
		if (addEmptyChoice) {
			// The extra slot holds the null entry ahead of the sorted participants.
			final List<Participant> ptcpnList2 =
				new ArrayList<Participant>(ptcpns.size() + 1);
			ptcpnList2.add(null);
			ptcpnList2.addAll(ptcpns);
			ptcpns = ptcpnList2;
		}
		this.list = new ListComponent(ptcpns, 30, this);
		this.list.setListCellFormat(new PtcpnTeamNameFormat(comp.getPtcpnCtrl()));
		// Wraps the list's existing renderer rather than replacing it.
		this.list.setCellRenderer(new PtcpnOkListCellRenderer(list.getCellRenderer()));
		this.list.setSearchEnabled(true);
		layout.addComponent(list.createScrollPane(20), 0, 0);
		// With no preselected participant the value stays null until the user acts.
		if (selectedParticipant != null) {
			list.setSelectedValue(selectedParticipant, true);
			this.selectedParticipant = selectedParticipant;
		}
		layout.addComponent(
			new Button(new NewPtcpnAction(comp, this)), 1, 0);

		WidthManager.layoutMaximumWidth(layout.getRootGroup(), 0);

	}

	public Object getValue() { return selectedParticipant; }

	/**
	 * Only events from the list are handled; with the empty choice picked, the value becomes null.
	 */
	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource() == list) {
			selectedParticipant = (Participant) list.getSelectedValue();
			fireAction();
		}
	}

	/**
	 * A newly created participant becomes the value at once, without being picked from the list.
	 */
	public void addPerformed(Participant ptcpn)
	{
		selectedParticipant = ptcpn;
		fireAction();
	}

	private final class PtcpnTeamNameFormat 
		extends raltavio.gui.PtcpnTeamNameFormat
	{
		PtcpnTeamNameFormat(ParticipantCtrl pc)
		{
			super(pc);
		}

		/**
		 * Replaces the empty string the base format gives for null with the no-participant label.
		 */
		public String toString(Object ptcpn_)
		{
			if (ptcpn_ == null) {
				return RaltavioGUI.getString("ptcpnsel.no_ptcpn");
			} else
				return super.toString(ptcpn_);
		}
	}	// PtcpnTeamNameFormat
}
