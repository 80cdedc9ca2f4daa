package raltavio.raltavio;

import java.util.Locale;

/**
 * Provides ruleset functions implemented by a competition plugin library.
 * Ruleset is the object that represents the plugin.
 */
public interface Ruleset {

    /**
     * Returns the internal name of the ruleset.
     *
     * @return name of the ruleset.
     */
    public String getRulesetName();

    /**
     * Returns the displayed name of this ruleset.
     * This name is displayed to the user.
     *
     * @return display name of this ruleset.
     */
    public String getRulesetDisplayName();

    /**
     * Returns the version of this ruleset.
     * @return version of this ruleset.
     */
    public String getRulesetVersion();

    /**
     * Returns the author of this ruleset.
     * @return author of this ruleset.
     */
    public String getRulesetAuthor();

    /**
     * Returns a short description of this ruleset.
     */
    public String getRulesetDescription(Locale l);

    /**
     * Returns true if this ruleset is deprecated.
     *
     * @return true if this ruleset is deprecated, false otherwise.
     */
    public boolean isDeprecated();

    /**
     * Sets the deprecated status of the ruleset.
     *
     * @param deprecated true if this ruleset is deprecated, false otherwise.
     */
    public void setDeprecated(boolean deprecated);
}
