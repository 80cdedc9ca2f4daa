/*
 * Holds the settings of one series on top of Series as package-private fields: dive counts,
 * difficulty limits, maximum height, age range, qualifying count, result classes with their
 * defaults, a dive validator, and a name format with its parameters.
 */
package raltavio.ruleset.nsf2011;

import raltavio.competition.AbstractRuleset;
import raltavio.competition.DD;
import raltavio.competition.Result;
import raltavio.competition.Series;

public class SeriesSpec extends Series {
	public static interface DiveValidator extends AbstractRuleset.DiveValidator {
		DiveValidator getInstance(raltavio.competition.Height maxHeight);
	}

	int limitedDives;
	int unlimitedDives;
	int requiredGroups;
	DD ddLimit, ddLimit2;
	raltavio.competition.Height maxHeight;
	int maxAge, minAge;
	int qualifyCount;
	int[] resultClasses;
	Result[] resultClassDefaults;
	DiveValidator diveValidator;
	String nameFormat;
	Object[] nameParameters;
	
	SeriesSpec(Type type) {
		super(type);
	}
	
	/**
	 * Builds on the other series first, then applies the given phase id.
	 */
	SeriesSpec(Series other, int phaseId) {
		super(other);
		setPhaseId(phaseId);
	}
	
	/**
	 * The parameters are stored as given; nothing is formatted here.
	 */
	void setNameFormat(String nameFormat, Object... params) {
		this.nameFormat = nameFormat;
		this.nameParameters = params;
	}
}
