/*
 * Base validator for one series. checkDive compares each dive's height with the series height and
 * maximum height, returns null when nothing is wrong, and finish always reports OK.
 */
package raltavio.ruleset.nsf2011;

import raltavio.competition.AbstractRuleset;
import raltavio.competition.Dive;
import raltavio.competition.Ruleset;

public abstract class DiveValidator implements SeriesSpec.DiveValidator {

	final SeriesSpec series;

	DiveValidator(SeriesSpec series) {
		this.series = series;
	}

	public Ruleset.DiverCheckResult checkDive(Dive dive) {
		if (series.getHeight() != null) {
			if (!AbstractRuleset.checkDiveHeight(dive.getHeight(), series.getHeight(), series.maxHeight)) {
				// Dive positions are zero-based, so adding one reports the dive's ordinal:
				// position 0 is reported as dive 1.
				return new Ruleset.DiverCheckResult(
						Ruleset.DiverCheckStatus.INVALID_DIVELIST_WRONG_HEIGHT, dive.getPosition()+1, null);
			}
		}
		return null;
	}

	public Ruleset.DiverCheckResult finish() {
		return Ruleset.DiverCheckResult.OK;
	}
}
