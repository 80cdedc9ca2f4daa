/*
 * Adapts a RulesetFactory to the Ruleset interface. The descriptive getters pass straight through
 * to the factory. The deprecated flag is copied from the factory once, in the constructor, and
 * after that setDeprecated changes only this stub's copy. newSeriesRules builds a fresh
 * JavaSeriesRules for each call and passes it the competition controller, the factory and this
 * stub.
 */
package raltavio.raltavio;

import raltavio.competition.RulesetFactory;

import java.util.Locale;

public class JavaSeriesRulesetStub implements Ruleset {

    final RulesetFactory rf;

    JavaSeriesRulesetStub(RulesetFactory rf) {
        this.rf = rf;
        // A snapshot: later changes in the factory's own deprecation state are not seen here.
        this.deprecated = rf.isDeprecated();
    }

    // ruleset information
    @Override
    public String getRulesetName() {
        return rf.getRulesetName();
    }

    @Override
    public String getRulesetDisplayName() {
        return rf.getRulesetDisplayName();
    }

    @Override
    public String getRulesetVersion() {
        return rf.getRulesetVersion();
    }

    @Override
    public String getRulesetAuthor() {
        return rf.getRulesetAuthor();
    }

    @Override
    public String getRulesetDescription(Locale locale) {
        return rf.getRulesetDescription(locale);
    }

    // state
    private boolean deprecated;

    @Override
    public boolean isDeprecated() {
        return deprecated;
    }

    @Override
    public void setDeprecated(boolean value) {
        this.deprecated = value;
    }

    // series rules
    public JavaSeriesRules newSeriesRules(CompetitionCtrl cc) {
        // No caching: each call returns a new instance.
        return new JavaSeriesRules(cc, rf, this);
    }

}
