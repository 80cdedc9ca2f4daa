/*
 * Describes one ruleset plug-in by name, display name, version, author, localized description and
 * deprecation, and creates its Ruleset for a competition context.
 */
package raltavio.competition;

import java.util.Locale;

/** A ruleset plug-in, found by ServiceLoader. */
public interface RulesetFactory {
	String getRulesetName();
	String getRulesetDisplayName();
	String getRulesetVersion();
	String getRulesetAuthor();
	String getRulesetDescription(Locale locale);
	boolean isDeprecated();
	String[] getDeprecatedRulesets();
	Ruleset newInstance(CompetitionContext cc);
}
