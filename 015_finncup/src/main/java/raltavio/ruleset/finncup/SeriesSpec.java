/*
 * Holds the rules of one series as immutable public fields copied from a mutable `Params` builder.
 * Concrete subclasses supply the dive validator to use. Because the constructor copies values, one
 * `Params` can be reused and changed for the next series without altering specs already built.
 */
package raltavio.ruleset.finncup;

import raltavio.competition.AbstractRuleset;
import raltavio.competition.DD;
import raltavio.competition.Height;
import raltavio.competition.Result;
import raltavio.competition.Series;

public abstract class SeriesSpec
{
	/**
	 * A mutable holder. Any field left unset keeps its Java default of 0, false or null, and the
	 * spec takes it as is.
	 */
	public static class Params
	{
		public String name;
		public boolean kaatoAllowed;
		public boolean specialNoSomersaultsDD;
		public int maxAge;
		public int limitedDives;
		public int unlimitedDives;
		public DD ddLimit;
		public Height defaultHeight;
		public Result upgradeLimit;
		public Height maxHeight;
		public int requiredGroups;
		public boolean allowSameDive;
		public boolean platform3;
		public boolean syncroDDLimited;
		public boolean ddBonus;
	}

	public final Series series;
	public final String name;
	public final boolean kaatoAllowed;
	public final boolean specialNoSomersaultsDD;
	public final int maxAge;
	public final int limitedDives;
	public final int unlimitedDives;
	public final DD ddLimit;
	public final Height defaultHeight;
	public final Result upgradeLimit;
	public final Height maxHeight;
	public final int requiredGroups;
	public final boolean allowSameDive;
	public final boolean platform3;
	public final boolean syncroDDLimited;
	public final boolean ddBonus;
	
	/**
	 * `series` is taken separately from `Params`, so one set of parameters can be paired with
	 * several series.
	 */
	public SeriesSpec(Series series, Params p)
	{
		this.series = series;
		name = p.name;
		kaatoAllowed = p.kaatoAllowed;
		specialNoSomersaultsDD = p.specialNoSomersaultsDD;
		maxAge = p.maxAge;
		limitedDives = p.limitedDives;
		unlimitedDives = p.unlimitedDives;
		ddLimit = p.ddLimit;
		defaultHeight = p.defaultHeight;
		upgradeLimit = p.upgradeLimit;
		maxHeight = p.maxHeight;
		requiredGroups = p.requiredGroups;
		allowSameDive = p.allowSameDive;
		platform3 = p.platform3;
		syncroDDLimited = p.syncroDDLimited;
		ddBonus = p.ddBonus;
	}
	
	/**
	 * Implementations must return a new validator on each call, because the validators here keep
	 * per-list state such as kaato flags.
	 */
	public abstract AbstractRuleset.DiveValidator newDiveValidator();
}
