package raltavio.ruleset.finncup;

import raltavio.competition.fina.FINA2009;

/**
 * Validates the dive list of an open or masters series: unlimited dives only.
 */
public class UnlimitedOnlyDiveValidator extends FINA2009.DiveValidator
{
	public UnlimitedOnlyDiveValidator(SeriesSpec spec)
	{
		// Zero limited dives; the whole list is unlimited.
		super(0, spec.unlimitedDives, spec.requiredGroups,
				null, spec.series.getHeight(), spec.maxHeight);
	}

	protected int getRequiredUnlimitedGroupCount()
	{
		return 0;
	}
}
