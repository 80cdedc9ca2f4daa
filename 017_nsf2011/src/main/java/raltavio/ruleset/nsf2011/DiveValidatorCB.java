/*
 * Validates a dive list by reusing the FINA 2009 rules for standard dives that have at least one
 * somersault. Every other dive is a wildcard that adds at most once to the limited, unlimited and
 * overall group counters kept by the superclass. The flags that hold this count belong to each
 * instance, so each height needs its own instance from getInstance.
 */
package raltavio.ruleset.nsf2011;

import raltavio.competition.DD;
import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Height;
import raltavio.competition.Ruleset;
import raltavio.competition.Series;
import raltavio.competition.fina.FINA2009;

public class DiveValidatorCB extends FINA2009.DiveValidator implements SeriesSpec.DiveValidator {

	private final SeriesSpec series;

	/**
	 * These flags are never cleared, so each instance counts at most one limited and one unlimited
	 * wildcard.
	 */
	private boolean limitedWildcardSeen;
	private boolean unlimitedWildcardSeen;

	DiveValidatorCB(SeriesSpec series) {
		this(series, series.getHeight(), series.ddLimit);
	}

	DiveValidatorCB(SeriesSpec series, Series.Height height, DD ddLimit) {
		super(series.limitedDives, series.unlimitedDives, series.requiredGroups, ddLimit, height, series.maxHeight);
		this.series = series;
	}

	public DiveValidatorCB getInstance(Height height) {
		// When a second DD limit exists, 1 m dives use ddLimit and dives at every other height are
		// treated as 3 m with ddLimit2.
		if (series.ddLimit2 != null) {
			if (height == Height.HEIGHT_1)
				return new DiveValidatorCB(series, Series.Height.ONE_METER, series.ddLimit);
			return new DiveValidatorCB(series, Series.Height.THREE_METERS, series.ddLimit2);
		}
		return new DiveValidatorCB(series);
	}

	public Ruleset.DiverCheckResult checkDive(Dive dive) {
		DiveNumber dn = dive.getDive();
		if (dn.isStandard() && dn.getSomersaults() != 0)
			return super.checkDive(dive);

		// Other dives act as wildcards and count once towards the group totals;
		// limited dives come first (isLimited: position < limitedCount), so only the unlimited branch checks
		if (isLimited(dive)) {
			if (!limitedWildcardSeen) {
				limitedWildcardSeen = true;
				limitedGroupCount++;
				groupCount++;
			}
		} else {
			if (!unlimitedWildcardSeen) {
				unlimitedWildcardSeen = true;
				unlimitedGroupCount++;

				// Example: a limited wildcard and then an unlimited one raise limitedGroupCount
				// and unlimitedGroupCount to 1 each but raise groupCount only once.
				if (!limitedWildcardSeen)
					groupCount++;
			}
		}
		return null;
	}

}
