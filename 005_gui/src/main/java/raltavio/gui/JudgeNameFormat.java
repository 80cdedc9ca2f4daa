/*
 * Turns a judge into display text for value fields and list cells, using the judge controller's
 * name-with-team form. A null judge gives an empty string, and a judge without a name gives the
 * localized "unnamed" label.
 */
package raltavio.gui;

import raltavio.raltavio.JudgeCtrl;
import raltavio.raltavio.data.Judge;
import raltavio.swing.ListCellFormat;
import raltavio.swing.ValueFormat;

public class JudgeNameFormat implements ValueFormat, ListCellFormat
{
    private final JudgeCtrl jc;
    
    JudgeNameFormat(JudgeCtrl jc)
    {
        this.jc = jc;
    }
    
    public String toString(Object value)
    {
        Judge judge = (Judge)value;
        if (judge == null)
            return "";
        String name = jc.getNameWithTeam(judge);
        if (name == null)
            return RaltavioGUI.getString("label.unnamed");
        else
            return name;
    }
    
    public String formatCell(Object cell)
    {
        return toString(cell);
    }
}
