/*
 * Validates a level synchro dive list where two kinds of kaato are each required exactly once. The
 * kind is told apart by the ruleset-specific data of the dive number. Two flags carry state from
 * `checkDive` calls into `finish`, so each list needs a new instance. Non-kaato dives go to the
 * FINA synchro checks.
 */
package raltavio.ruleset.finncup;

import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Height;
import raltavio.competition.Ruleset;
import raltavio.competition.fina.FINA2009;

public class LevelSyncroDiveValidator extends FINA2009.SyncroDiveValidator
{
	private final boolean platform3;
	private boolean kaato1Seen;
	private boolean kaato2Seen;

	/**
	 * Kaatojen additional requirements (eteen/taakse kaato kerran).
	 */
	public LevelSyncroDiveValidator(SeriesSpec spec)
	{
		super(spec.unlimitedDives,
				spec.requiredGroups, spec.series.getHeight(), spec.maxHeight);
		platform3 = spec.platform3;
	}

	protected boolean isPlatform(Height height)
	{
		// With `platform3`, 3 m counts as a platform height; otherwise the superclass decides.
		if (platform3 && height == Height.HEIGHT_3) {
			return true;
		}
		return super.isPlatform(height);
	}
	
	public Ruleset.DiverCheckResult checkDive(Dive dive)
	{
		DiveNumber dn = dive.getDive();
		if (dn.isRulesetSpecific()) {
			int k = dn.getRulesetSpecificData2();
			boolean seen;
			// Only the character '1' selects the first kind; any other value is counted as the
			// second kind.
			if (k == '1') {
				seen = kaato1Seen;
				// The flag is recorded before the height test, so a wrong-height kaato still
				// satisfies `finish`.
				kaato1Seen = true;
			} else {
				seen = kaato2Seen;
				kaato2Seen = true;
			}
			if (seen) {
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST_SAME_DIVE, dive.getPosition() + 1, null);
			} else {
				if (dive.getHeight() != Height.HEIGHT_1 && dive.getHeight() != Height.HEIGHT_10) { 
					return null;
				} else {
					return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST_WRONG_HEIGHT, dive.getPosition() + 1, null);
				}
			}
		}
		return super.checkDive(dive);
	}
	
	public Ruleset.DiverCheckResult finish()
	{
		// The first kind is checked first, so if both kinds are missing only the first is
		// reported.
		if (!kaato1Seen) {
			return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, 0,
					"Eteen kaato puuttuu");
		} else if (!kaato2Seen) {
			return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, 0,
					"Taakse kaato puuttuu");
		}
		return super.finish();
	}
}
