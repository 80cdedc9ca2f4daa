/*
 * Adapts a Series' dive list to a Swing table with one row per dive: the dive in column 0 and its
 * nine dd values in columns 1 to 9. Headers come from localized strings, and every column is
 * reported as String.
 */
package raltavio.gui.userrules;

import raltavio.raltavio.userrules.Series;
import raltavio.gui.RaltavioGUI;

import javax.swing.table.AbstractTableModel;

public class DivesTableModel extends AbstractTableModel {

    private final Series s;

    public DivesTableModel(Series s) {
        this.s = s;
    }

    public int getColumnCount() {
        return 10;
    }

    public Class<?> getColumnClass(int col) {
        return String.class;
    }

    public String getColumnName(int col) {
        // Header order must match the field order in getValueAt, from column 1 as dd1 through
        // column 9 as dd27.
        switch (col) {
        case 0: return RaltavioGUI.getString("userrules.dives.col.dive");
        case 1: return RaltavioGUI.getString("userrules.dives.col.dd1");
        case 2: return RaltavioGUI.getString("userrules.dives.col.dd3");
        case 3: return RaltavioGUI.getString("userrules.dives.col.dd5");
        case 4: return RaltavioGUI.getString("userrules.dives.col.dd7");
        case 5: return RaltavioGUI.getString("userrules.dives.col.dd10");
        case 6: return RaltavioGUI.getString("userrules.dives.col.dd12");
        case 7: return RaltavioGUI.getString("userrules.dives.col.dd15");
        case 8: return RaltavioGUI.getString("userrules.dives.col.dd20");
        case 9: return RaltavioGUI.getString("userrules.dives.col.dd27");
        default:
            return "?";
        }
    }

    public int getRowCount() {
        // A null dive list shows as an empty table instead of failing.
        if (s.dives == null)
            return 0;
        else
            return s.dives.size();
    }

    public Object getValueAt(int row, int col) {
        // Each list element is cast to Series.Dive. Column indices outside 0 to 9 yield "?", as
        // unknown header indices do.
        Series.Dive dive = (Series.Dive)s.dives.get(row);
        if (col == 0)
            return dive.dive;
        else if (col == 1)
            return dive.dd1;
        else if (col == 2)
            return dive.dd3;
        else if (col == 3)
            return dive.dd5;
        else if (col == 4)
            return dive.dd7;
        else if (col == 5)
            return dive.dd10;
        else if (col == 6)
            return dive.dd12;
        else if (col == 7)
            return dive.dd15;
        else if (col == 8)
            return dive.dd20;
        else if (col == 9)
            return dive.dd27;
        else
            return "?";
    }

}
