/*
 * Builds the fixed table of Finn Cup 2014 series, mapping each `Series` (a ruleset-specific id
 * plus a height and a normal or synchro type) to an immutable `SeriesSpec`. `createSeriesList`
 * fills one reusable `Params` object, then snapshots it through a factory method that picks the
 * dive-validator kind. It mutates only the fields that change before the next snapshot.
 * `putSeriesSpec` rejects a second spec for an equal `Series` key. Each resulting spec creates a
 * new validator on every `newDiveValidator` call, so per-list validator state is never shared.
 */
package raltavio.ruleset.finncup;

import raltavio.competition.AbstractRuleset;
import raltavio.competition.DD;
import raltavio.competition.Height;
import raltavio.competition.Result;
import raltavio.competition.Series;
import raltavio.competition.fina.FINA2009;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the series specifications of the Finn Cup 2014 ruleset, keyed by series.
 */
public class FC2014SeriesListBuilder
{
	/**
	 * Ruleset-specific ids given to `Series.setRulesetSpecific`. One id covers a whole age or
	 * level group across its three heights, and the `Series` height or type tells those entries
	 * apart.
	 */
	public static final int LEVEL1_MAX9_SERIES_ID = 1;
	public static final int LEVEL1_MAX11_SERIES_ID = 2;
	public static final int LEVEL1_SERIES_ID = 3;
	public static final int LEVEL2_MAX11_SERIES_ID = 4;
	public static final int LEVEL2_SERIES_ID = 5;
	public static final int LEVEL3_SERIES_ID = 6;
	public static final int LEVEL4_SERIES_ID = 7;
	public static final int LEVEL5_SERIES_ID = 8;
	public static final int OPEN_SERIES_ID = 9;
	public static final int MASTERS_SERIES_ID = 10;
	public static final int LEVEL1_SYNCRO_SERIES_ID = 11;
	public static final int LEVEL2_SYNCRO_SERIES_ID = 12;
	public static final int LEVEL3_SYNCRO_SERIES_ID = 13;
	public static final int OPEN_SYNCRO_SERIES_ID = 14; // unused: open synchro keeps OPEN_SERIES_ID, as competition files store it
	public static final int MASTERS_SYNCRO_SERIES_ID = 15;
	
	/**
	 * `HashMap.put` returns the previous value, so a non-null result means an equal `Series` key
	 * was already present. By the time the exception is thrown, the earlier entry has already been
	 * overwritten in the map.
	 */
	private void putSeriesSpec(Map<Series, SeriesSpec> m, SeriesSpec s)
	{
		if (m.put(s.series, s) != null) {
			throw new IllegalStateException("series already defined");
		}
	}

	/**
	 * Spec whose validator is the plain `FINA2009.DiveValidator`, built from the spec's own copied
	 * fields. These are limited and unlimited dive counts, required groups, DD limit, this series'
	 * height and the optional max height.
	 */
	private SeriesSpec createStandardSeriesSpec(Series s, SeriesSpec.Params p)
	{
		return new SeriesSpec(s, p) {
			public AbstractRuleset.DiveValidator newDiveValidator() {
				return new FINA2009.DiveValidator(limitedDives,
						unlimitedDives, requiredGroups, ddLimit,
						series.getHeight(), maxHeight);
			}
		};
	}

	/**
	 * Spec validated by `LevelDiveValidator`, which adds the kaato, same-dive and 3 m platform
	 * rules on top of the FINA checks.
	 */
	private SeriesSpec createLevel12SeriesSpec(Series s, SeriesSpec.Params p)
	{
		return new SeriesSpec(s, p) {
			public AbstractRuleset.DiveValidator newDiveValidator() {
				return new LevelDiveValidator(this);
			}
		};
	}

	/**
	 * Spec whose validator receives the whole spec. The builder uses this only for the open and
	 * masters individual series.
	 */
	private SeriesSpec createUnlimSeriesSpec(Series s, SeriesSpec.Params p)
	{
		return new SeriesSpec(s, p) {
			public AbstractRuleset.DiveValidator newDiveValidator() {
				return new UnlimitedOnlyDiveValidator(this);
			}
		};
	}

	/**
	 * Synchro spec checked by `LevelSyncroDiveValidator`, which requires two distinct kaato dives
	 * in addition to the FINA synchro checks.
	 */
	private SeriesSpec createLevelSyncroSeriesSpec(Series s, SeriesSpec.Params p)
	{
		return new SeriesSpec(s, p) {
			public AbstractRuleset.DiveValidator newDiveValidator() {
				return new LevelSyncroDiveValidator(this);
			}
		};
	}

	/**
	 * Synchro spec using the plain FINA synchro validator. `limitedDives` and `ddLimit` are not
	 * passed, so those `Params` fields have no effect on validation here.
	 */
	private SeriesSpec createSyncroSeriesSpec(Series s, SeriesSpec.Params p)
	{
		return new SeriesSpec(s, p) {
			public AbstractRuleset.DiveValidator newDiveValidator() {
				return new FINA2009.SyncroDiveValidator(unlimitedDives,
						requiredGroups, series.getHeight(), maxHeight);
			}
		};
	}

	/**
	 * `createSeries` and `createSyncro` differ only in the `Series.Type`, so the same id can
	 * appear as both an individual and a synchro series.
	 */
	private Series createSeries(int id, Series.Height h)
	{
		Series s = new Series(Series.Type.NORMAL);
		s.setHeight(h);
		s.setRulesetSpecific(true, id);
		return s;
	}

	private Series createSyncro(int id, Series.Height h)
	{
		Series s = new Series(Series.Type.SYNCRO);
		s.setHeight(h);
		s.setRulesetSpecific(true, id);
		return s;
	}

	/**
	 * Returns a new map on each call. The order of statements matters because `sp` is reused: a
	 * field not reassigned keeps the value from the previous series.
	 */
	Map<Series, SeriesSpec> createSeriesList()
	{
		Map<Series, SeriesSpec> sl = new HashMap<Series, SeriesSpec>();
		// Temporary, used for initializing the series list
		SeriesSpec.Params sp = new SeriesSpec.Params();

		// This is safe to mutate afterwards because the `SeriesSpec` constructor copies every
		// field, and later changes assign new `DD`/`Result` objects rather than altering the ones
		// already stored.
		sp.name = "Taso 1, alle 9v, 1 metri";
		sp.unlimitedDives = 4;
		sp.maxAge = 9;
		sp.defaultHeight = Height.HEIGHT_1;
		sp.kaatoAllowed = true;
		sp.allowSameDive = true;
		sp.specialNoSomersaultsDD = true;
		sp.upgradeLimit = new Result(80, 0);
		putSeriesSpec(sl, createLevel12SeriesSpec(createSeries(LEVEL1_MAX9_SERIES_ID, Series.Height.ONE_METER), sp));
		// Inherits unlimitedDives 4, maxAge 9, kaato, same-dive, special DD and the upgrade limit
		// from the 1 m entry; only groups and height change.
		sp.name = "Taso 1, alle 9v, 3 metriä";
		sp.requiredGroups = 2;
		sp.defaultHeight = Height.HEIGHT_3;
		putSeriesSpec(sl, createLevel12SeriesSpec(createSeries(LEVEL1_MAX9_SERIES_ID, Series.Height.THREE_METERS), sp));
		sp.name = "Taso 1, alle 9v, kerrokset";
		// Also keeps requiredGroups 2 from the 3 m entry, and from here on 3 m dives count as
		// platform dives.
		sp.platform3 = true;
		sp.defaultHeight = Height.HEIGHT_5;
		putSeriesSpec(sl, createLevel12SeriesSpec(createSeries(LEVEL1_MAX9_SERIES_ID, Series.Height.PLATFORM), sp));

		// A fresh `Params` resets every field to its Java default: 0, false or null. This means
		// allowSameDive and specialNoSomersaultsDD are off for the under-11 group.
		sp = new SeriesSpec.Params();
		sp.name = "Taso 1, alle 11v, 1 metri";
		sp.unlimitedDives = 4;
		sp.requiredGroups = 3;
		sp.maxAge = 11;
		sp.defaultHeight = Height.HEIGHT_1;
		sp.kaatoAllowed = true;
		sp.upgradeLimit = new Result(80, 0);
		putSeriesSpec(sl, createLevel12SeriesSpec(createSeries(LEVEL1_MAX11_SERIES_ID, Series.Height.ONE_METER), sp));
		sp.name = "Taso 1, alle 11v, 3 metriä";
		sp.requiredGroups = 2;
		sp.defaultHeight = Height.HEIGHT_3;
		putSeriesSpec(sl, createLevel12SeriesSpec(createSeries(LEVEL1_MAX11_SERIES_ID, Series.Height.THREE_METERS), sp));
		sp.name = "Taso 1, alle 11v, kerrokset";
		sp.platform3 = true;
		sp.defaultHeight = Height.HEIGHT_5;
		putSeriesSpec(sl, createLevel12SeriesSpec(createSeries(LEVEL1_MAX11_SERIES_ID, Series.Height.PLATFORM), sp));

		sp.maxAge = 0;
		sp = new SeriesSpec.Params();
		sp.name = "Taso 1, yleinen, 1 metri";
		sp.unlimitedDives = 4;
		sp.requiredGroups = 3;
		sp.defaultHeight = Height.HEIGHT_1;
		sp.kaatoAllowed = true;
		sp.upgradeLimit = new Result(80, 0);
		putSeriesSpec(sl, createLevel12SeriesSpec(createSeries(LEVEL1_SERIES_ID, Series.Height.ONE_METER), sp));
		sp.name = "Taso 1, yleinen, 3 metriä";
		sp.requiredGroups = 2;
		sp.defaultHeight = Height.HEIGHT_3;
		putSeriesSpec(sl, createLevel12SeriesSpec(createSeries(LEVEL1_SERIES_ID, Series.Height.THREE_METERS), sp));
		sp.name = "Taso 1, yleinen, kerrokset";
		sp.platform3 = true;
		sp.defaultHeight = Height.HEIGHT_5;
		// Only this open level 1 group caps platform height, at 5 m. The age groups above leave
		// maxHeight null.
		sp.maxHeight = Height.HEIGHT_5;
		putSeriesSpec(sl, createLevel12SeriesSpec(createSeries(LEVEL1_SERIES_ID, Series.Height.PLATFORM), sp));

		sp = new SeriesSpec.Params();
		sp.name = "Taso 2, alle 11v, 1 metri";
		sp.unlimitedDives = 5;
		sp.requiredGroups = 3;
		sp.maxAge = 11;
		sp.defaultHeight = Height.HEIGHT_1;
		sp.kaatoAllowed = true;
		sp.upgradeLimit = new Result(105, 0);
		putSeriesSpec(sl, createLevel12SeriesSpec(createSeries(LEVEL2_MAX11_SERIES_ID, Series.Height.ONE_METER), sp));
		sp.name = "Taso 2, alle 11v, 3 metriä";
		sp.requiredGroups = 2;
		sp.defaultHeight = Height.HEIGHT_3;
		sp.upgradeLimit = new Result(115, 0);
		putSeriesSpec(sl, createLevel12SeriesSpec(createSeries(LEVEL2_MAX11_SERIES_ID, Series.Height.THREE_METERS), sp));
		sp.name = "Taso 2, alle 11v, kerrokset";
		sp.defaultHeight = Height.HEIGHT_5;
		// Under-11 level 2 platform allows up to 7 m and keeps requiredGroups 2 from the 3 m
		// entry.
		sp.maxHeight = Height.HEIGHT_7;
		sp.platform3 = true;
		sp.upgradeLimit = new Result(105, 0);
		putSeriesSpec(sl, createLevel12SeriesSpec(createSeries(LEVEL2_MAX11_SERIES_ID, Series.Height.PLATFORM), sp));

		// Unlike the other level 1–2 groups, requiredGroups and kaatoAllowed stay at their
		// defaults (0 and false), so no kaato is demanded. Instead three dives are capped by
		// ddLimit.
		sp = new SeriesSpec.Params();
		sp.name = "Taso 2, yleinen, 1 metri";
		sp.limitedDives = 3;
		sp.ddLimit = new DD(5, 4);
		sp.unlimitedDives = 2;
		sp.defaultHeight = Height.HEIGHT_1;
		sp.upgradeLimit = new Result(110, 0);
		putSeriesSpec(sl, createLevel12SeriesSpec(createSeries(LEVEL2_SERIES_ID, Series.Height.ONE_METER), sp));
		sp.name = "Taso 2, yleinen, 3 metriä";
		sp.limitedDives = 3;
		sp.ddLimit = new DD(5, 7);
		sp.unlimitedDives = 2;
		sp.defaultHeight = Height.HEIGHT_3;
		sp.upgradeLimit = new Result(120, 0);
		putSeriesSpec(sl, createLevel12SeriesSpec(createSeries(LEVEL2_SERIES_ID, Series.Height.THREE_METERS), sp));
		// Carries limitedDives 3, ddLimit DD(5, 7) and unlimitedDives 2 over from the 3 m entry.
		sp.name = "Taso 2, yleinen, kerrokset";
		sp.defaultHeight = Height.HEIGHT_5;
		sp.maxHeight = Height.HEIGHT_7;
		sp.platform3 = true;
		sp.upgradeLimit = new Result(110, 0);
		putSeriesSpec(sl, createLevel12SeriesSpec(createSeries(LEVEL2_SERIES_ID, Series.Height.PLATFORM), sp));

		sp = new SeriesSpec.Params();
		sp.name = "Taso 3, 1 metri";
		sp.limitedDives = 3;
		sp.ddLimit = new DD(5, 4);
		sp.unlimitedDives = 3;
		sp.requiredGroups = 4;
		sp.defaultHeight = Height.HEIGHT_1;
		sp.upgradeLimit = new Result(145, 0);
		// From level 3 upward, the validator is the unmodified FINA one, so kaato and `platform3`
		// no longer apply.
		putSeriesSpec(sl, createStandardSeriesSpec(createSeries(LEVEL3_SERIES_ID, Series.Height.ONE_METER), sp));
		sp.name = "Taso 3, 3 metriä";
		sp.limitedDives = 3;
		sp.ddLimit = new DD(5, 7);
		sp.unlimitedDives = 3;
		sp.requiredGroups = 4;
		sp.defaultHeight = Height.HEIGHT_3;
		sp.upgradeLimit = new Result(160, 0);
		putSeriesSpec(sl, createStandardSeriesSpec(createSeries(LEVEL3_SERIES_ID, Series.Height.THREE_METERS), sp));
		sp.name = "Taso 3, kerrokset";
		sp.limitedDives = 3;
		sp.ddLimit = new DD(5, 7);
		sp.unlimitedDives = 2;
		sp.defaultHeight = Height.HEIGHT_5;
		sp.upgradeLimit = new Result(130, 0);
		// requiredGroups stays 4, carried from the 3 m entry.
		putSeriesSpec(sl, createStandardSeriesSpec(createSeries(LEVEL3_SERIES_ID, Series.Height.PLATFORM), sp));

		sp = new SeriesSpec.Params();
		sp.name = "Taso 4, 1 metri";
		sp.limitedDives = 5;
		// Level 4 never sets requiredGroups, so every height uses 0.
		sp.ddLimit = new DD(9, 0);
		sp.unlimitedDives = 2;
		sp.defaultHeight = Height.HEIGHT_1;
		sp.upgradeLimit = new Result(180, 0);
		putSeriesSpec(sl, createStandardSeriesSpec(createSeries(LEVEL4_SERIES_ID, Series.Height.ONE_METER), sp));
		sp.name = "Taso 4, 3 metriä";
		sp.limitedDives = 5;
		sp.ddLimit = new DD(9, 5);
		sp.unlimitedDives = 2;
		sp.defaultHeight = Height.HEIGHT_3;
		sp.upgradeLimit = new Result(200, 0);
		putSeriesSpec(sl, createStandardSeriesSpec(createSeries(LEVEL4_SERIES_ID, Series.Height.THREE_METERS), sp));
		sp.name = "Taso 4, kerrokset";
		sp.limitedDives = 4;
		sp.ddLimit = new DD(7, 6);
		sp.unlimitedDives = 2;
		sp.defaultHeight = Height.HEIGHT_5;
		sp.upgradeLimit = new Result(170, 0);
		putSeriesSpec(sl, createStandardSeriesSpec(createSeries(LEVEL4_SERIES_ID, Series.Height.PLATFORM), sp));

		sp = new SeriesSpec.Params();
		sp.name = "Taso 5, 1 metri";
		sp.limitedDives = 5;
		sp.ddLimit = new DD(9, 0);
		sp.unlimitedDives = 3;
		// Explicitly 0; the next two heights inherit it.
		sp.requiredGroups = 0;
		sp.defaultHeight = Height.HEIGHT_1;
		sp.upgradeLimit = new Result(230, 0);
		putSeriesSpec(sl, createStandardSeriesSpec(createSeries(LEVEL5_SERIES_ID, Series.Height.ONE_METER), sp));
		sp.name = "Taso 5, 3 metriä";
		sp.limitedDives = 5;
		sp.ddLimit = new DD(9, 5);
		sp.unlimitedDives = 3;
		sp.defaultHeight = Height.HEIGHT_3;
		sp.upgradeLimit = new Result(250, 0);
		putSeriesSpec(sl, createStandardSeriesSpec(createSeries(LEVEL5_SERIES_ID, Series.Height.THREE_METERS), sp));
		sp.name = "Taso 5, kerrokset";
		sp.limitedDives = 4;
		sp.ddLimit = new DD(7, 6);
		sp.unlimitedDives = 3;
		sp.defaultHeight = Height.HEIGHT_5;
		sp.upgradeLimit = new Result(220, 0);
		putSeriesSpec(sl, createStandardSeriesSpec(createSeries(LEVEL5_SERIES_ID, Series.Height.PLATFORM), sp));

		sp = new SeriesSpec.Params();
		sp.name = "Yleinen, 1 metri";
		sp.limitedDives = 0;
		sp.unlimitedDives = 6;
		sp.requiredGroups = 5;
		// ddLimit was already null from the fresh `Params`. Together with limitedDives 0, all six
		// dives are unlimited.
		sp.ddLimit = null;
		sp.defaultHeight = Height.HEIGHT_1;
		putSeriesSpec(sl, createUnlimSeriesSpec(createSeries(OPEN_SERIES_ID, Series.Height.ONE_METER), sp));
		sp.name = "Yleinen, 3 metriä";
		sp.defaultHeight = Height.HEIGHT_3;
		putSeriesSpec(sl, createUnlimSeriesSpec(createSeries(OPEN_SERIES_ID, Series.Height.THREE_METERS), sp));
		sp.name = "Yleinen, kerrokset";
		sp.defaultHeight = Height.HEIGHT_5;
		putSeriesSpec(sl, createUnlimSeriesSpec(createSeries(OPEN_SERIES_ID, Series.Height.PLATFORM), sp));

		sp = new SeriesSpec.Params();
		sp.name = "Masters, 1 metri";
		sp.unlimitedDives = 5;
		sp.defaultHeight = Height.HEIGHT_1;
		// requiredGroups is left at 0 for every masters height.
		sp.ddBonus = true;
		putSeriesSpec(sl, createUnlimSeriesSpec(createSeries(MASTERS_SERIES_ID, Series.Height.ONE_METER), sp));
		sp.name = "Masters, 3 metriä";
		sp.defaultHeight = Height.HEIGHT_3;
		putSeriesSpec(sl, createUnlimSeriesSpec(createSeries(MASTERS_SERIES_ID, Series.Height.THREE_METERS), sp));
		sp.name = "Masters, kerrokset";
		// Masters platform drops to 4 dives, while the 1 m and 3 m entries keep 5.
		sp.unlimitedDives = 4;
		sp.defaultHeight = Height.HEIGHT_5;
		putSeriesSpec(sl, createUnlimSeriesSpec(createSeries(MASTERS_SERIES_ID, Series.Height.PLATFORM), sp));

		sp = new SeriesSpec.Params();
		// A single synchro entry registered under the platform height. With `platform3` and
		// maxHeight 3 m, it is dived from the 3 m level.
		sp.name = "Taso 1, 3m krs, parihypyt";
		sp.unlimitedDives = 4;
		sp.requiredGroups = 2;
		sp.kaatoAllowed = true;
		sp.platform3 = true;
		sp.defaultHeight = Height.HEIGHT_3;
		sp.maxHeight = Height.HEIGHT_3;
		putSeriesSpec(sl, createLevelSyncroSeriesSpec(createSyncro(LEVEL1_SYNCRO_SERIES_ID, Series.Height.PLATFORM), sp));

		sp = new SeriesSpec.Params();
		sp.name = "Taso 2, kerrokset, parihypyt";
		sp.unlimitedDives = 5;
		sp.requiredGroups = 2;
		sp.kaatoAllowed = true;
		sp.platform3 = true;
		sp.defaultHeight = Height.HEIGHT_5;
		sp.maxHeight = Height.HEIGHT_5;
		putSeriesSpec(sl, createLevelSyncroSeriesSpec(createSyncro(LEVEL2_SYNCRO_SERIES_ID, Series.Height.PLATFORM), sp));

		sp = new SeriesSpec.Params();
		sp.name = "Taso 3, kerrokset, parihypyt";
		sp.unlimitedDives = 4;
		sp.requiredGroups = 3;
		sp.defaultHeight = Height.HEIGHT_5;
		// Level 3 synchro leaves kaatoAllowed false and uses the FINA synchro validator, so no
		// kaato dives are checked.
		putSeriesSpec(sl, createSyncroSeriesSpec(createSyncro(LEVEL3_SYNCRO_SERIES_ID, Series.Height.PLATFORM), sp));

		sp = new SeriesSpec.Params();
		sp.name = "Yleinen, kerrokset, parihypyt";
		sp.unlimitedDives = 5;
		sp.requiredGroups = 5;
		sp.defaultHeight = Height.HEIGHT_5;
		// `syncroDDLimited` and `ddBonus` are only stored in the spec here. Neither is passed to
		// the synchro validator built above.
		sp.syncroDDLimited = true;
		putSeriesSpec(sl, createSyncroSeriesSpec(createSyncro(OPEN_SERIES_ID, Series.Height.PLATFORM), sp));

		sp = new SeriesSpec.Params();
		sp.name = "Masters, kerrokset, parihypyt";
		sp.unlimitedDives = 3;
		sp.requiredGroups = 1;
		sp.defaultHeight = Height.HEIGHT_5;
		sp.syncroDDLimited = true;
		sp.ddBonus = true;
		putSeriesSpec(sl, createSyncroSeriesSpec(createSyncro(MASTERS_SYNCRO_SERIES_ID, Series.Height.PLATFORM), sp));

		// The 9 level and open individual groups contribute 3 heights each (27 entries), plus 5
		// synchro entries, giving 32 specs in total.
		return sl;
	}
}
