/*
 * A popup that lets the user pick a ruleset from a two-column table of display names and
 * descriptions. The pane keeps the full list and a filtered list without deprecated rulesets, and
 * a checkbox chooses which of the two the table model shows. The constructor ticks the checkbox
 * when the preselected name belongs to a deprecated ruleset and then selects that row. Choosing a
 * table row stores the ruleset and fires the popup's action, after which getValue returns it.
 */
package raltavio.gui;

import raltavio.raltavio.Ruleset;
import raltavio.swing.GaplessLayoutStyle;
import raltavio.swing.PopupPane;
import raltavio.swing.Table;
import raltavio.swing.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.table.AbstractTableModel;

public class RuleSelPane extends PopupPane implements ActionListener
{
    /**
     * This is set only when a table row is chosen and stays null until then.
     */
    private Ruleset selectedRuleset;
    private final JCheckBox deprec;
    private final RulesetTableModel model;
    private final List<Ruleset> rulesets;
    private final List<Ruleset> curRulesets;
    private final Table table;
    
    public RuleSelPane(RaltavioGUI dcgui, List<Ruleset> rulesets, String selectedRuleset)
    {
        this.rulesets = rulesets;
        // The filtered copy keeps the original order and holds the same Ruleset objects as the
        // full list.
        curRulesets = new ArrayList<Ruleset>(rulesets.size());
        for (Ruleset ruleset : rulesets)
        {
            if (!ruleset.isDeprecated())
                curRulesets.add(ruleset);
        }
        TableLayout layout = new TableLayout(this, 2, 1);
        layout.getRootGroup().setContainerGaps(false);
        layout.setLayoutStyle(GaplessLayoutStyle.INSTANCE);
        deprec = (JCheckBox) layout.addComponent(
            new JCheckBox(RaltavioGUI.getString("rulesel.deprecated.title")), 1, 0);
        deprec.addActionListener(this);
        // Only the first ruleset with the given name is checked. If it is deprecated, the checkbox
        // is ticked so that the full list is shown below.
        if (selectedRuleset != null)
            findSel: {
                for (Ruleset ruleset : rulesets)
                {
                    if (ruleset.getRulesetName().equals(selectedRuleset))
                    {
                        if (ruleset.isDeprecated())
                            deprec.setSelected(true);
                        break findSel;
                    }
                }
            }
        model = new RulesetTableModel(dcgui,
            deprec.isSelected() ? rulesets : curRulesets);
        table = new Table(model, this);
        table.setColWidth(0, "xFinnCup-2010x");
        table.setColWidth(1, "FINA-2009 FINA-2009 FINA-2009 FINA-2009");
        layout.addComponent(table.createScrollPane(14), 0, 0);
        if (selectedRuleset != null)
        {
            // The search runs over the list actually shown, matching by name. If no ruleset
            // matches, no row is selected.
            for (int sel = 0; sel < model.rulesets.size(); sel++)
            {
                Ruleset ruleset = model.rulesets.get(sel);
                if (ruleset.getRulesetName().equals(selectedRuleset))
                {
                    table.addRowSelectionInterval(sel, sel);
                    break;
                }
            }
        }
    }

    public Ruleset getValue()
    {
        if (selectedRuleset != null)
            return selectedRuleset;
        return null;
    }

    public void actionPerformed(ActionEvent event)
    {
        if (event.getSource() == table)
        {
            int row = table.getSelectedRow();
            // Row -1 means nothing is selected, so nothing is stored or fired.
            if (row != -1)
            {
                selectedRuleset = model.rulesets.get(row);
                fireAction();
            }
        }
        else if (event.getSource() == deprec)
        {
            Ruleset selectedRuleset = null;
            
            // The selected ruleset is read before the lists are swapped, because the same object
            // sits at different row indexes in the two lists.
            int selRow = table.getSelectedRow();
            if (selRow != -1)
                selectedRuleset = model.rulesets.get(selRow);
            model.setRulesets(deprec.isSelected()
                     ? rulesets : curRulesets);
            
            if (selectedRuleset != null)
            {
                // The selection is restored by object identity, since both lists share the same
                // Ruleset instances. If the ruleset is absent from the new list, as happens for a
                // deprecated one when the checkbox is cleared, no row stays selected.
                table.clearSelection();
                boolean selected = false;
                for (int sel = 0; sel < model.rulesets.size(); sel++)
                {
                    Ruleset ruleset = model.rulesets.get(sel);
                    if (ruleset == selectedRuleset)
                    {
                        table.addRowSelectionInterval(sel, sel);
                        selected = true;
                        break;
                    }
                }
    
                if (!selected)
                    selectedRuleset = null;
            }
        }
    }
    
    private final static class RulesetTableModel extends AbstractTableModel
    {
        /**
         * The pane reads this list directly to map table rows back to rulesets.
         */
        List<Ruleset> rulesets;
        private final String rulesetTitle;
        private final String descrTitle;
        
        RulesetTableModel(RaltavioGUI dcgui, List<Ruleset> rulesets)
        {
            this.rulesets = rulesets;
            // Column titles are looked up once, at construction.
            rulesetTitle = RaltavioGUI.getString("rulesel.ruleset.title");
            descrTitle = RaltavioGUI.getString("rulesel.description.title");
        }
        
        void setRulesets(List<Ruleset> rulesets)
        {
            this.rulesets = rulesets;
            // This tells the table that every row may have changed.
            fireTableDataChanged();
        }

        public int getColumnCount()
        {
            return 2;
        }
        
        @Override
        public Class<?> getColumnClass(int col)
        {
            return String.class;
        }
        
        @Override
        public String getColumnName(int col)
        {
            if (col == 0)
                return rulesetTitle;
            else
                return descrTitle;
        }

        public int getRowCount()
        {
            return rulesets.size();
        }
        
        public Object getValueAt(int row, int col)
        {
            Ruleset rs = rulesets.get(row);
            if (col == 0)
                return rs.getRulesetDisplayName();
            else
                return rs.getRulesetDescription(Locale.getDefault());
        }
    }
}
