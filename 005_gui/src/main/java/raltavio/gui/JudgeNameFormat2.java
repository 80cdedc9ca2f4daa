/*
 * Unlike the team-aware variant, only the judge's own name in the given format is shown. A null
 * judge gives an empty string, and a missing name gives the localized "unnamed" label; formatCell
 * simply delegates to toString.
 */
package raltavio.gui;

import raltavio.raltavio.NameFormat;
import raltavio.raltavio.data.Judge;
import raltavio.swing.ListCellFormat;
import raltavio.swing.ValueFormat;

/** A {@link ValueFormat} and {@link ListCellFormat} that formats a judge using a
 * given name format.
 */
public class JudgeNameFormat2 implements ValueFormat, ListCellFormat
{
    private final NameFormat nameFmt;
    
    public JudgeNameFormat2(NameFormat nameFmt)
    {
        this.nameFmt = nameFmt;
    }
    
    public String toString(Object value)
    {
        Judge judge = (Judge)value;
        if (judge == null)
            return "";
        String name = judge.getName(nameFmt);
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
