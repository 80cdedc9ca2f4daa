/*
 * Exposes a TeamScoresFactory as a Ruleset: name, version, author and description calls go
 * straight to the factory, while the deprecated flag is copied once and then kept locally.
 * newTeamScores builds a scorer for a given competition.
 */
package raltavio.raltavio;

import raltavio.competition.TeamScoresFactory;

import java.util.Locale;

public class JavaTeamScoresStub implements Ruleset {
	
	final TeamScoresFactory tsf;
	private boolean deprecated;
	
	JavaTeamScoresStub(TeamScoresFactory tsf) {
		this.tsf = tsf;
		// Snapshot only: later setDeprecated calls change this stub, not the factory.
		this.deprecated = tsf.isDeprecated();
	}

	@Override
	public String getRulesetName() {
		return tsf.getRulesetName();
	}

	@Override
	public String getRulesetDisplayName() {
		return tsf.getRulesetDisplayName();
	}

	@Override
	public String getRulesetVersion() {
		return tsf.getRulesetVersion();
	}

	@Override
	public String getRulesetAuthor() {
		return tsf.getRulesetAuthor();
	}

	@Override
	public String getRulesetDescription(Locale locale) {
		return tsf.getRulesetDescription(locale);
	}

	@Override
	public boolean isDeprecated() {
		return deprecated;
	}
	
	@Override
	public void setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}
	
	/**
	 * Each call makes a new adapter and therefore a new ruleset instance from the factory.
	 */
	public JavaTeamScores newTeamScores(CompetitionCtrl cc) {
		return new JavaTeamScores(cc, tsf);	
	}

}
