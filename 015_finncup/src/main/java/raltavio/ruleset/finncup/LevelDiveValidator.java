/*
 * Validates one level 1–2 dive list, one dive at a time, then through `finish`. Ruleset-specific
 * dives (kaatos) are handled here and never reach the FINA checks. Any other dive is passed to the
 * superclass. The `kaatoSeen` flag is never reset, so each dive list needs a new instance.
 */
package raltavio.ruleset.finncup;

import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Height;
import raltavio.competition.Ruleset;
import raltavio.competition.fina.FINA2009;

public class LevelDiveValidator extends FINA2009.DiveValidator
{
	private final boolean kaatoRequired;
	private final boolean allowSameDive;
	private final boolean platform3;
	private boolean kaatoSeen;

	public LevelDiveValidator(SeriesSpec spec)
	{
		super(spec.limitedDives, spec.unlimitedDives, spec.requiredGroups,
				spec.ddLimit, spec.series.getHeight(), spec.maxHeight);
		// The spec's `kaatoAllowed` flag is what makes `finish` demand a kaato.
		this.kaatoRequired = spec.kaatoAllowed;
		this.allowSameDive = spec.allowSameDive;
		this.platform3 = spec.platform3;
	}

	protected boolean isPlatform(Height height)
	{
		if (platform3 && height == Height.HEIGHT_3) {
			return true;
		}
		return super.isPlatform(height);
	}

	/**
	 * Reports zero to the superclass, so the FINA unlimited-dive group count is not enforced for
	 * these series.
	 */
	protected int getRequiredUnlimitedGroupCount()
	{
		return 0;
	}

	public Ruleset.DiverCheckResult checkDive(Dive dive)
	{
		DiveNumber dn = dive.getDive();
		// Ruleset specific dives are kaatos: allowed once, not from 1 m or 10 m
		if (dn.isRulesetSpecific()) {
			// A second kaato is rejected as a repeated dive, using the 1-based dive position.
			if (kaatoSeen) {
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST_SAME_DIVE, dive.getPosition() + 1, null);
			} else {
				// The flag is set before the height check, so a kaato from a wrong height still
				// counts as present and `finish` will not also report it as missing.
				kaatoSeen = true;
				if (dive.getHeight() != Height.HEIGHT_1 && dive.getHeight() != Height.HEIGHT_10) {
					return null;
				}
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST_WRONG_HEIGHT, dive.getPosition() + 1, null);
			}
		}
		return super.checkDive(dive);
	}

	protected DiveNumber getCanonicalDive(DiveNumber dn)
	{
		// When same dives are allowed, the dive number is returned unchanged instead of the
		// superclass form.
		if (allowSameDive) {
			return dn;
		}
		return super.getCanonicalDive(dn);
	}

	public Ruleset.DiverCheckResult finish()
	{
		if (kaatoRequired && !kaatoSeen) {
			// Position 0 is used because the error refers to the whole list, not to one dive.
			return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, 0,
					"Kaato puuttuu");
		}
		return super.finish();
	}
}
