/*
 * Holds a user ruleset's metadata and its list of series, and writes them out as one ruleset
 * element that contains each series' XML. The inner RulesetImpl offers the Ruleset view; it reads
 * the outer fields live, so metadata edits show through it at once. getUserRuleset maps that view
 * back to its owner.
 */
package raltavio.raltavio.userrules;

import raltavio.DCXML;
import raltavio.raltavio.Ruleset;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class UserRuleset implements Serializable
{
    public String uid;
    public String name;
    public String author;
    public String date;
    public boolean deprecated;
    public String deprecates;
    private List<Series> seriesList;
    private final RulesetImpl ruleset = new RulesetImpl();
    
    public UserRuleset()
    {
    }

    /**
     * Copies only the metadata. The copy starts with no series and its own Ruleset view.
     */
    public UserRuleset(UserRuleset ruleset)
    {
        uid = ruleset.uid;
        name = ruleset.name;
        author = ruleset.author;
        date = ruleset.date;
        deprecated = ruleset.deprecated;
        deprecates = ruleset.deprecates;
    }

    public Ruleset getRuleset()
    {
        return ruleset;
    }

    /**
     * deprecates is split on single spaces, so "a b" gives ["a", "b"]; null gives an empty array.
     */
    public String[] getDeprecatedRulesets()
    {
        if (deprecates == null)
            return new String[0];
        return deprecates.split(" ");
    }
    
    protected class RulesetImpl implements Serializable, Ruleset
    {
        private boolean deprecated = UserRuleset.this.deprecated;

        public UserRuleset getUserRuleset()
        {
            return UserRuleset.this;
        }
        
        public String getRulesetName()
        {
            // The prefix "user:" is put before the uid.
            return "user:" + UserRuleset.this.uid;
        }
        
        public String getRulesetDisplayName()
        {
            return UserRuleset.this.name;
        }
        
        public String getRulesetVersion()
        {
            return UserRuleset.this.date;
        }
        
        public String getRulesetAuthor()
        {
            return UserRuleset.this.author;
        }
        
        public String getRulesetDescription(Locale locale)
        {
            return "";
        }

        public boolean isDeprecated()
        {
            return UserRuleset.this.deprecated;
        }

        /**
         * Writes the outer field, so the change also appears in writeXML output.
         */
        public void setDeprecated(boolean deprecated)
        {
            UserRuleset.this.deprecated = deprecated;
        }
    }
    
    /**
     * Returns an immutable empty list when no series was ever added, otherwise the live list.
     */
    public List<Series> getSeriesList()
    {
        if (seriesList == null)
            return Collections.emptyList();
        return seriesList;
    }
    
    public void addSeries(Series series)
    {
        if (seriesList == null)
            seriesList = new ArrayList<Series>();
        seriesList.add(series);
    }
    
    public void removeSeries(Series series)
    {
        if (seriesList != null)
            seriesList.remove(series);
    }

    /**
     * Works only on views made by this class; any other Ruleset fails the cast with a
     * ClassCastException.
     */
    public static UserRuleset getUserRuleset(Ruleset r)
    {
        return ((RulesetImpl)r).getUserRuleset();
    }

    public void writeXML(Appendable o) throws IOException
    {
        o.append("<ruleset");
        DCXML.xmlAttribute(o, "uid", uid);
        DCXML.xmlAttribute(o, "name", name);
        DCXML.xmlAttribute(o, "author", author);
        DCXML.xmlAttribute(o, "date", date);
        DCXML.xmlAttribute(o, "deprecated", deprecated);
        DCXML.xmlAttribute(o, "deprecates", deprecates);
        o.append(">");

        // Goes through getSeriesList so that a ruleset with no series writes an empty element.
        for (Series series : getSeriesList())
            series.writeXML(o);

        o.append("</ruleset>");
    }
}
