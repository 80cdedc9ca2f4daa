/*
 * Shows the competition's judges in a searchable list, sorted by name in the GUI's name format,
 * and can put a null "no judge" entry first. Picking a list entry or adding a new judge through
 * the button stores that judge and fires the popup's action. getValue returns the stored judge.
 */
package raltavio.gui;

import raltavio.raltavio.NameFormat;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.cmp.JudgeNameCmp;
import raltavio.swing.Button;
import raltavio.swing.GaplessLayoutStyle;
import raltavio.swing.ListCellFormat;
import raltavio.swing.ListComponent;
import raltavio.swing.PopupPane;
import raltavio.swing.TableLayout;
import raltavio.swing.WidthManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JudgeSelectPopup
extends PopupPane
implements ActionListener, AddListener<Judge> {
	private final ListComponent list;

	private Judge selectedJudge;

	public JudgeSelectPopup(CompetitionGUICtrl cgc,Judge selectedJudge) {
		this(cgc,selectedJudge,false);
	}

	public JudgeSelectPopup(CompetitionGUICtrl cgc,Judge selectedJudge,boolean addEmptyChoice) {
		TableLayout layout = new TableLayout(this,2,1);
		layout.setLayoutStyle(GaplessLayoutStyle.INSTANCE);

		List<Judge> judges = cgc.getCompetitionCtrl().getJudges();
		// The list is sorted before null is put in front, so the comparator never sees null and
		// the empty entry stays first.
		Collections.sort(judges,new JudgeNameCmp(cgc.getNameFormat()));
		if (addEmptyChoice) {
			List<Judge> newList = new ArrayList<Judge>(judges.size()+1);
			newList.add(null);
			newList.addAll(judges);
			judges = newList;
		}
		list = new ListComponent(judges,30,this);
		list.setListCellFormat(new JudgeNameFormat(cgc.getNameFormat()));
		list.setSearchEnabled(true);
		layout.addComponent(list.createScrollPane(20),0,0);

		// A given judge is preselected. If there is none and the empty choice exists, index 0 (the
		// null entry) is selected, and the stored judge stays null to match it.
		if (selectedJudge != null) {
			list.setSelectedValue(selectedJudge,true);
			this.selectedJudge = selectedJudge;
		} else if (addEmptyChoice) {
			list.setSelectedIndex(0);
		}

		layout.addComponent(new Button(new NewJudgeAction(cgc,this)),1,0);

		WidthManager.layoutMaximumWidth(layout.getRootGroup(),0);
	}

	@Override
	public Object getValue() {
		return selectedJudge;
	}

	// ActionListener methods

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == list) {
			// This is null when the empty entry was picked, and getValue then returns null.
			selectedJudge = (Judge) list.getSelectedValue();
			fireAction();
		}
	}

	// AddListener method

	@Override
	public void addPerformed(Judge judge) {
		// This popup is passed to NewJudgeAction as its listener, so a reported judge becomes the
		// result directly without being added to the shown list.
		selectedJudge = judge;
		fireAction();
	}

	private final static class JudgeNameFormat
	implements ListCellFormat {
		private final NameFormat fmt;

		JudgeNameFormat(NameFormat fmt) {
			this.fmt = fmt;
		}

		@Override
		public Object formatCell(Object cell) {
			if (cell == null) {
				return RaltavioGUI.getString("judgesel.no_judge");
			}
			Judge judge = (Judge) cell;
			String name = judge.getName(fmt);
			// A judge without a name in this format is shown with the "unnamed" label.
			if (name == null) return RaltavioGUI.getString("label.unnamed");
			return name;
		}
	}
}
