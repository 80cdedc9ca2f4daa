/*
 * Checks only the first two dives of a list. Dive 1 must be a standard front dive and dive 2 a
 * standard back dive. Neither may have somersaults, twists, an armstand or flying, and
 * ruleset-specific id 2 also requires tuck or pike. Dives at later positions always pass. This
 * checkDive does not call the base height check.
 */
package raltavio.ruleset.nsf2011;

import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Height;
import raltavio.competition.Ruleset;

public class DiveValidatorE extends DiveValidator {

	DiveValidatorE(SeriesSpec series) {
		super(series);
	}

	/**
	 * Returns a new instance each call; it has no per-list state of its own.
	 */
	public DiveValidatorE getInstance(Height height) {
		return new DiveValidatorE(series);
	}

	public Ruleset.DiverCheckResult checkDive(Dive dive) {
		boolean valid = true;
		DiveNumber dn = dive.getDive();
		switch (dive.getPosition()) {
		case 0: // F even
			valid = dn.isStandard() && dn.getDirection() == DiveNumber.Direction.FRONT
				&& dn.getSomersaults() == 0 && !dn.isTwisted() && !dn.isArmstand() && !dn.isFlying();
			if (series.getRulesetSpecificId() == 2) {
				// The position rule only narrows an already valid dive, because it is joined with
				// &=.
				valid &= dn.getPosition() == DiveNumber.Position.TUCK || dn.getPosition() == DiveNumber.Position.PIKE;
			}
			break;
		case 1: // B even
			valid = dn.isStandard() && dn.getDirection() == DiveNumber.Direction.BACK
				&& dn.getSomersaults() == 0 && !dn.isTwisted() && !dn.isArmstand() && !dn.isFlying();
			if (series.getRulesetSpecificId() == 2) {
				valid &= dn.getPosition() == DiveNumber.Position.TUCK || dn.getPosition() == DiveNumber.Position.PIKE;
			}
			break;
		}
		if (valid)
			return null;
		// The reported dive number is one-based, matching the base class.
		return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, dive.getPosition() + 1, null);

	}
}
