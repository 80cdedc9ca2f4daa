/*
 * Accepts every dive, because checkDive always returns null and skips the base height check.
 */
package raltavio.ruleset.nsf2011;

import raltavio.competition.Dive;
import raltavio.competition.Height;
import raltavio.competition.Ruleset;

public class DiveValidatorF extends DiveValidator {

	DiveValidatorF(SeriesSpec series) {
		super(series);
	}

	/**
	 * Holds no state, so one instance serves every height.
	 */
	public DiveValidatorF getInstance(Height height) {
		return this;
	}

	public Ruleset.DiverCheckResult checkDive(Dive dive) {
		return null;
	}
}
