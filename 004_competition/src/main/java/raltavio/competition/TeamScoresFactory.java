/*
 * Describes a team score plug-in with the same naming and deprecation data as a ruleset plug-in,
 * and creates its TeamScores for a competition context.
 */
package raltavio.competition;

import java.util.Locale;

/** A team score plug-in. */
public interface TeamScoresFactory {
	String getRulesetName();
	String getRulesetDisplayName();
	String getRulesetVersion();
	String getRulesetAuthor();
	String getRulesetDescription(Locale locale);
	boolean isDeprecated();
	String[] getDeprecatedRulesets();
	TeamScores newInstance(CompetitionContext cc);
}
