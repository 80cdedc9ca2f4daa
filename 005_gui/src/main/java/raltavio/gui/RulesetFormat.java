/*
 * Formats a ruleset as its display name and null as an empty string; any other type fails the
 * cast.
 */
package raltavio.gui;

import raltavio.raltavio.Ruleset;
import raltavio.swing.ValueFormat;

public class RulesetFormat implements ValueFormat
{
    public static final RulesetFormat INSTANCE =
        new RulesetFormat();
    
    public String toString(Object obj)
    {
        if (obj == null)
            return "";
        Ruleset rs = (Ruleset) obj;
        return rs.getRulesetDisplayName();
    }
}
