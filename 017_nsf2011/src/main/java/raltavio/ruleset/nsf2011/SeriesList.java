/*
 * Builds the table of series this ruleset offers, as a HashMap in which every SeriesSpec is stored
 * as both key and value, so a caller holding a Series can look up its full spec. createSeriesList
 * fills the map block by block, in this order: senior individual series, senior and junior
 * synchro, age groups A, B and C, the ruleset-specific classes F, E, D, B and C, open, and
 * synk1/synk2. Each senior individual series is put twice: a base spec, then a copy made with
 * SeriesSpec(spec, 0xffff) that carries the result classes. The static ids are passed to
 * setRulesetSpecific and the static int arrays are assigned to resultClasses. Each call builds a
 * fresh map and fresh specs, but every call shares the same static arrays.
 */
package raltavio.ruleset.nsf2011;

import raltavio.competition.CompetitionContext.StockString;
import raltavio.competition.DD;
import raltavio.competition.Height;
import raltavio.competition.Result;
import raltavio.competition.Series;
import raltavio.competition.Series.AgeGroup;
import raltavio.competition.Series.Gender;
import raltavio.competition.Series.Type;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members: createSeriesList is its one method, and the constants exist to feed
 * the specs that method builds.
 */
class SeriesList {
	/* competition special series ids */
	static final int SERIES_ID_SENIOR_5M = 0x0000;

	/**
	 * F has a single spec with no gender. E and D each have a springboard id and a platform id,
	 * and each of those ids is shared by a girls' spec and a boys' spec that differ only in
	 * gender, dive counts, default and name format.
	 */
	static final int SERIES_ID_CLASS_F = 0x0001;
	static final int SERIES_ID_CLASS_E_SPRINGBOARD = 0x0002;
	static final int SERIES_ID_CLASS_E_PLATFORM = 0x0003;
	static final int SERIES_ID_CLASS_D_SPRINGBOARD = 0x0004;
	static final int SERIES_ID_CLASS_D_PLATFORM = 0x0005;

	/**
	 * One id covers all six open specs, which differ in gender, height, unlimitedDives and name
	 * format.
	 */
	static final int SERIES_ID_OPEN = 0x0006;

	/**
	 * Each of the four synchro ids is used by exactly one spec below, and the spec is named synk1
	 * or synk2 plus springboard or platform.
	 */
	static final int SERIES_ID_SYNK1_SPRINGBOARD = 0x0007;
	static final int SERIES_ID_SYNK2_SPRINGBOARD = 0x0008;
	static final int SERIES_ID_SYNK1_PLATFORM = 0x0009;
	static final int SERIES_ID_SYNK2_PLATFORM = 0x000a;

	/**
	 * CLASS_C and CLASS_B are each shared by the one-metre, three-metre and platform specs of both
	 * genders. The _SPRINGBOARD ids mark the combined springboard spec of each gender, which sets
	 * no height. The fifteen ids run from 0x0000 to 0x000e with no repeats.
	 */
	static final int SERIES_ID_CLASS_C = 0x000b;
	static final int SERIES_ID_CLASS_B = 0x000c;
	static final int SERIES_ID_CLASS_C_SPRINGBOARD = 0x000d;
	static final int SERIES_ID_CLASS_B_SPRINGBOARD = 0x000e;

	/**
	 * The same array object is assigned to every senior copy, so changing an element would change
	 * it for all of them. Each spec that uses it supplies exactly four resultClassDefaults, the
	 * same length.
	 */
	private static final int[] SENIOR_RESULT_CLASSES = { 0x10, 0x11, 0x12, 0x13 };

	/**
	 * Every junior spec sets resultClassDefaults to an array as long as its resultClasses: five
	 * for A, six for B, twelve for B springboard, four for C, eight for C springboard, and one
	 * each for E and D. Each array is shared by reference among all the specs that use it.
	 */
	private static final int[] JUNIOR_RESULT_CLASSES_A = { 0x00, 0x01, 0x02, 0x03, 0x04 };
	private static final int[] JUNIOR_RESULT_CLASSES_B = { 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a };
	/**
	 * In the combined B springboard specs, the first six of the twelve defaults equal the
	 * one-metre B defaults of the same gender, and the last six equal the three-metre ones.
	 * ddLimit and ddLimit2 likewise take the one-metre and three-metre ddLimit values.
	 */
	private static final int[] JUNIOR_RESULT_CLASSES_B_SPRINGBOARD = { 0x1d, 0x1e, 0x1f, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28 };
	private static final int[] JUNIOR_RESULT_CLASSES_C = { 0x0b, 0x0c, 0x0d, 0x0e };
	/**
	 * Follows the same pattern with eight ids: four one-metre C defaults, then four three-metre C
	 * defaults.
	 */
	private static final int[] JUNIOR_RESULT_CLASSES_C_SPRINGBOARD = { 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b, 0x1c };
	/**
	 * E and D have one result class each, so each of their specs carries a single default.
	 */
	private static final int[] JUNIOR_RESULT_CLASSES_E = { 0x0f };
	private static final int[] JUNIOR_RESULT_CLASSES_D = { 0x14 };

	/**
	 * Returns a new HashMap. Each put uses the spec as both key and value, and HashMap replaces
	 * the value stored under an equal key, so two specs that SeriesSpec treats as equal would
	 * leave only the later one. Fields are set on the object in spec, and a put stores that same
	 * object. Any change made after its put also alters the stored entry, and if the changed field
	 * feeds the hash, the entry can become unreachable. So spec must point to a new SeriesSpec
	 * before the next entry is configured.
	 */
	static Map<Series, SeriesSpec> createSeriesList() {
		// The map is declared with Series keys, yet put receives a SeriesSpec as key, so
		// SeriesSpec is a Series; that is what lets one object fill both arguments.
		final Map<Series, SeriesSpec> seriesMap = new HashMap<Series, SeriesSpec>();

		// Base spec for senior men's one-metre. Like every senior individual spec in this block,
		// it sets systemId 1 and qualifyCount 6, and it leaves resultClasses to the copy that
		// follows.
		SeriesSpec spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.SENIOR);
		spec.setGender(Gender.MEN);
		// Series.Height is written in full because the bare name Height refers to the imported
		// raltavio.competition.Height, which maxHeight uses; the two are separate types.
		spec.setHeight(Series.Height.ONE_METER);
		// systemId 1 marks the senior individual specs. The A, B and C specs use 0, and the
		// synchro, open, F, E and D specs set none.
		spec.setSystemId(1);
		spec.limitedDives = 5;
		spec.unlimitedDives = 6;
		// DD(9, 0) is the ddLimit of every one-metre spec in this file. Three-metre specs use
		// DD(9, 5) and platform specs DD(7, 6).
		spec.ddLimit = new DD(9, 0);
		// qualifyCount is assigned only on the senior base specs in this file. The copies never
		// assign it themselves.
		spec.qualifyCount = 6;
		seriesMap.put(spec, spec);

		// The copy constructor receives the base spec that was just put, and spec then points to
		// the new copy, so the assignments that follow go to the copy object rather than to the
		// base.
		spec = new SeriesSpec(spec, 0xffff);
		// unlimitedDives is assigned again with the base's value, so the copy holds it whatever
		// the copying constructor carries over. limitedDives, ddLimit and qualifyCount are not
		// reassigned here.
		spec.unlimitedDives = 6;
		// Result classes and their defaults are set only on the copy. The base entry has none, so
		// each senior series is put twice: once without result classes and once with them.
		spec.resultClasses = SENIOR_RESULT_CLASSES;
		// The four values fall from 330 to 250, one for each entry of SENIOR_RESULT_CLASSES.
		spec.resultClassDefaults = new Result[] {
				new Result(330, 0),
				new Result(320, 0),
				new Result(295, 0),
				new Result(250, 0) };
		seriesMap.put(spec, spec);

		// Women's senior specs mirror the men's, with unlimitedDives one lower (five instead of
		// six) at every height.
		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.SENIOR);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.ONE_METER);
		spec.setSystemId(1);
		spec.limitedDives = 5;
		spec.unlimitedDives = 5;
		spec.ddLimit = new DD(9, 0);
		spec.qualifyCount = 6;
		seriesMap.put(spec, spec);

		// Women's one-metre copy, built by the same steps as the men's copy; only unlimitedDives
		// and the four defaults differ.
		spec = new SeriesSpec(spec, 0xffff);
		spec.unlimitedDives = 5;
		spec.resultClasses = SENIOR_RESULT_CLASSES;
		spec.resultClassDefaults = new Result[] {
				new Result(240, 0),
				new Result(230, 0),
				new Result(205, 0),
				new Result(190, 0) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.SENIOR);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.THREE_METERS);
		spec.setSystemId(1);
		spec.limitedDives = 5;
		spec.unlimitedDives = 6;
		// Three-metre specs keep limitedDives at 5 and raise ddLimit to DD(9, 5).
		spec.ddLimit = new DD(9, 5);
		spec.qualifyCount = 6;
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(spec, 0xffff);
		spec.unlimitedDives = 6;
		spec.resultClasses = SENIOR_RESULT_CLASSES;
		spec.resultClassDefaults = new Result[] {
				new Result(380, 0),
				new Result(350, 0),
				new Result(310, 0),
				new Result(280, 0) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.SENIOR);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.THREE_METERS);
		spec.setSystemId(1);
		spec.limitedDives = 5;
		spec.unlimitedDives = 5;
		spec.ddLimit = new DD(9, 5);
		spec.qualifyCount = 6;
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(spec, 0xffff);
		spec.unlimitedDives = 5;
		spec.resultClasses = SENIOR_RESULT_CLASSES;
		spec.resultClassDefaults = new Result[] {
				new Result(270, 0),
				new Result(260, 0),
				new Result(225, 0),
				new Result(200, 0) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.SENIOR);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.setSystemId(1);
		// Platform specs lower limitedDives to 4 and use DD(7, 6) for ddLimit. This holds for
		// every platform spec outside class D.
		spec.limitedDives = 4;
		spec.unlimitedDives = 6;
		spec.ddLimit = new DD(7, 6);
		spec.qualifyCount = 6;
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(spec, 0xffff);
		spec.unlimitedDives = 6;
		spec.resultClasses = SENIOR_RESULT_CLASSES;
		spec.resultClassDefaults = new Result[] {
				new Result(375, 0),
				new Result(340, 0),
				new Result(310, 0),
				new Result(270, 0) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.SENIOR);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.setSystemId(1);
		spec.limitedDives = 4;
		spec.unlimitedDives = 5;
		spec.ddLimit = new DD(7, 6);
		spec.qualifyCount = 6;
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(spec, 0xffff);
		spec.unlimitedDives = 5;
		spec.resultClasses = SENIOR_RESULT_CLASSES;
		spec.resultClassDefaults = new Result[] {
				new Result(275, 0),
				new Result(250, 0),
				new Result(225, 0),
				new Result(200, 0) };
		seriesMap.put(spec, spec);

		// A second senior men's platform spec. It differs from the plain one only in
		// setRulesetSpecific(true, 0) and maxHeight = Height.HEIGHT_5; its age group, gender,
		// height, systemId, dive counts, ddLimit and qualifyCount all match.
		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.SENIOR);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.setSystemId(1);
		spec.setRulesetSpecific(true, 0);
		spec.limitedDives = 4;
		spec.unlimitedDives = 6;
		spec.ddLimit = new DD(7, 6);
		spec.maxHeight = Height.HEIGHT_5;
		spec.qualifyCount = 6;
		seriesMap.put(spec, spec);

		// As with unlimitedDives, maxHeight is set again on the copy. Its defaults 375, 340, 310
		// and 270 equal those of the plain men's platform copy.
		spec = new SeriesSpec(spec, 0xffff);
		spec.maxHeight = Height.HEIGHT_5;
		spec.unlimitedDives = 6;
		spec.resultClasses = SENIOR_RESULT_CLASSES;
		spec.resultClassDefaults = new Result[] {
				new Result(375, 0),
				new Result(340, 0),
				new Result(310, 0),
				new Result(270, 0) };
		seriesMap.put(spec, spec);

		// Women's counterpart of the capped platform spec. Its copy reuses the plain women's
		// platform defaults 275, 250, 225 and 200.
		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.SENIOR);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.setSystemId(1);
		spec.setRulesetSpecific(true, 0);
		spec.limitedDives = 4;
		spec.unlimitedDives = 5;
		spec.ddLimit = new DD(7, 6);
		spec.maxHeight = Height.HEIGHT_5;
		spec.qualifyCount = 6;
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(spec, 0xffff);
		spec.maxHeight = Height.HEIGHT_5;
		spec.unlimitedDives = 5;
		spec.resultClasses = SENIOR_RESULT_CLASSES;
		spec.resultClassDefaults = new Result[] {
				new Result(275, 0),
				new Result(250, 0),
				new Result(225, 0),
				new Result(200, 0) };
		seriesMap.put(spec, spec);

		// Senior synchro specs get no derived copy and set no systemId, limitedDives, ddLimit or
		// result classes. Apart from age group, gender and height, they set only requiredGroups 5
		// and unlimitedDives, which is six for men and five for women.
		spec = new SeriesSpec(Type.SYNCRO);
		spec.setAgeGroup(AgeGroup.SENIOR);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.THREE_METERS);
		spec.unlimitedDives = 6;
		spec.requiredGroups = 5;
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.SYNCRO);
		spec.setAgeGroup(AgeGroup.SENIOR);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.unlimitedDives = 6;
		spec.requiredGroups = 5;
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.SYNCRO);
		spec.setAgeGroup(AgeGroup.SENIOR);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.THREE_METERS);
		spec.unlimitedDives = 5;
		spec.requiredGroups = 5;
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.SYNCRO);
		spec.setAgeGroup(AgeGroup.SENIOR);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.unlimitedDives = 5;
		spec.requiredGroups = 5;
		seriesMap.put(spec, spec);

		// Junior / Minimums
		spec = new SeriesSpec(Type.NORMAL);
		// Age group A spans minAge 16 to maxAge 18 and uses systemId 0, as groups B and C do. A
		// specs go straight into the map with their result classes set, with no base-and-copy
		// pair.
		spec.setAgeGroup(AgeGroup.A);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.ONE_METER);
		spec.setSystemId(0);
		spec.limitedDives = 5;
		spec.unlimitedDives = 5;
		spec.minAge = 16;
		spec.maxAge = 18;
		spec.ddLimit = new DD(9, 0);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_A;
		// Five defaults, one for each id in JUNIOR_RESULT_CLASSES_A.
		spec.resultClassDefaults = new Result[] {
				new Result(430, 0),
				new Result(420, 0),
				new Result(385, 0),
				new Result(365, 0),
				new Result(259, 0) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.A);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.THREE_METERS);
		spec.setSystemId(0);
		spec.limitedDives = 5;
		spec.unlimitedDives = 5;
		spec.minAge = 16;
		spec.maxAge = 18;
		spec.ddLimit = new DD(9, 5);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_A;
		// The last value, Result(283, 50), is the only A default whose second argument is not
		// zero.
		spec.resultClassDefaults = new Result[] {
				new Result(485, 0),
				new Result(450, 0),
				new Result(425, 0),
				new Result(380, 0),
				new Result(283, 50) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.A);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.setSystemId(0);
		spec.limitedDives = 4;
		spec.unlimitedDives = 5;
		// Among the age-group and class specs, only the A and B platform entries set
		// requiredGroups: 6 for A men and 5 for A women and for B. C platform sets maxHeight
		// instead.
		spec.requiredGroups = 6;
		spec.minAge = 16;
		spec.maxAge = 18;
		spec.ddLimit = new DD(7, 6);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_A;
		spec.resultClassDefaults = new Result[] {
				new Result(475, 0),
				new Result(450, 0),
				new Result(380, 0),
				new Result(350, 0),
				new Result(252, 0) };
		seriesMap.put(spec, spec);

		// Women's A specs lower unlimitedDives to 4, against the men's 5. limitedDives stays at 5
		// on one and three metres and at 4 on platform, as for the men.
		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.A);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.ONE_METER);
		spec.setSystemId(0);
		spec.limitedDives = 5;
		spec.unlimitedDives = 4;
		spec.minAge = 16;
		spec.maxAge = 18;
		spec.ddLimit = new DD(9, 0);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_A;
		spec.resultClassDefaults = new Result[] {
				new Result(365, 0),
				new Result(320, 0),
				new Result(310, 0),
				new Result(295, 0),
				new Result(217, 0) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.A);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.THREE_METERS);
		spec.setSystemId(0);
		spec.limitedDives = 5;
		spec.unlimitedDives = 4;
		spec.minAge = 16;
		spec.maxAge = 18;
		spec.ddLimit = new DD(9, 5);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_A;
		spec.resultClassDefaults = new Result[] {
				new Result(395, 0),
				new Result(365, 0),
				new Result(340, 0),
				new Result(320, 0),
				new Result(231, 0) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.A);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.setSystemId(0);
		spec.limitedDives = 4;
		spec.unlimitedDives = 4;
		spec.requiredGroups = 5;
		spec.minAge = 16;
		spec.maxAge = 18;
		spec.ddLimit = new DD(7, 6);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_A;
		spec.resultClassDefaults = new Result[] {
				new Result(365, 0),
				new Result(310, 0),
				new Result(300, 0),
				new Result(280, 0),
				new Result(203, 0) };
		seriesMap.put(spec, spec);

		// B-class

		spec = new SeriesSpec(Type.NORMAL);
		// Group B covers ages 14 to 15 and has six result classes. Men have unlimitedDives 4 and
		// women 3 at every height.
		spec.setAgeGroup(AgeGroup.B);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.ONE_METER);
		spec.setSystemId(0);
		spec.limitedDives = 5;
		spec.unlimitedDives = 4;
		spec.minAge = 14;
		spec.maxAge = 15;
		spec.ddLimit = new DD(9, 0);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_B;
		// Result(206, 50) ends the men's one-metre list. The combined class B springboard spec
		// further down repeats these six values as its first half.
		spec.resultClassDefaults = new Result[] {
				new Result(370, 0),
				new Result(315, 0),
				new Result(295, 0),
				new Result(280, 0),
				new Result(240, 0),
				new Result(206, 50) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.B);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.THREE_METERS);
		spec.setSystemId(0);
		spec.limitedDives = 5;
		spec.unlimitedDives = 4;
		spec.minAge = 14;
		spec.maxAge = 15;
		spec.ddLimit = new DD(9, 5);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_B;
		spec.resultClassDefaults = new Result[] {
				new Result(385, 0),
				new Result(355, 0),
				new Result(330, 0),
				new Result(295, 0),
				new Result(250, 0),
				new Result(217, 0) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.B);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.setSystemId(0);
		spec.limitedDives = 4;
		spec.unlimitedDives = 4;
		spec.requiredGroups = 5;
		spec.minAge = 14;
		spec.maxAge = 15;
		spec.ddLimit = new DD(7, 6);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_B;
		spec.resultClassDefaults = new Result[] {
				new Result(365, 0),
				new Result(325, 0),
				new Result(310, 0),
				new Result(270, 0),
				new Result(225, 0),
				new Result(196, 0) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.B);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.ONE_METER);
		spec.setSystemId(0);
		spec.limitedDives = 5;
		spec.unlimitedDives = 3;
		spec.minAge = 14;
		spec.maxAge = 15;
		spec.ddLimit = new DD(9, 0);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_B;
		spec.resultClassDefaults = new Result[] {
				new Result(315, 0),
				new Result(270, 0),
				new Result(260, 0),
				new Result(250, 0),
				new Result(210, 0),
				new Result(182, 0) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.B);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.THREE_METERS);
		spec.setSystemId(0);
		spec.limitedDives = 5;
		spec.unlimitedDives = 3;
		spec.minAge = 14;
		spec.maxAge = 15;
		spec.ddLimit = new DD(9, 5);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_B;
		spec.resultClassDefaults = new Result[] {
				new Result(340, 0),
				new Result(300, 0),
				new Result(280, 0),
				new Result(260, 0),
				new Result(220, 0),
				new Result(189, 0) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.B);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.setSystemId(0);
		spec.limitedDives = 4;
		spec.unlimitedDives = 3;
		spec.requiredGroups = 5;
		spec.minAge = 14;
		spec.maxAge = 15;
		spec.ddLimit = new DD(7, 6);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_B;
		spec.resultClassDefaults = new Result[] {
				new Result(315, 0),
				new Result(260, 0),
				new Result(250, 0),
				new Result(230, 0),
				new Result(195, 0),
				new Result(168, 0) };
		seriesMap.put(spec, spec);

		// C-class
		spec = new SeriesSpec(Type.NORMAL);
		// Group C covers ages 12 to 13 and has four result classes. Men have unlimitedDives 3 and
		// women 2 at every height.
		spec.setAgeGroup(AgeGroup.C);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.ONE_METER);
		spec.setSystemId(0);
		spec.limitedDives = 5;
		spec.unlimitedDives = 3;
		spec.minAge = 12;
		spec.maxAge = 13;
		spec.ddLimit = new DD(9, 0);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_C;
		spec.resultClassDefaults = new Result[] {
				new Result(255, 0),
				new Result(225, 0),
				new Result(190, 0),
				new Result(164, 50) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.C);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.THREE_METERS);
		spec.setSystemId(0);
		spec.limitedDives = 5;
		spec.unlimitedDives = 3;
		spec.minAge = 12;
		spec.maxAge = 13;
		spec.ddLimit = new DD(9, 5);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_C;
		spec.resultClassDefaults = new Result[] {
				new Result(265, 0),
				new Result(235, 0),
				new Result(200, 0),
				new Result(171, 50) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.C);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.setSystemId(0);
		spec.limitedDives = 4;
		spec.unlimitedDives = 3;
		// C platform specs cap maxHeight at Height.HEIGHT_7 and set no requiredGroups.
		spec.maxHeight = Height.HEIGHT_7;
		spec.minAge = 12;
		spec.maxAge = 13;
		spec.ddLimit = new DD(7, 6);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_C;
		spec.resultClassDefaults = new Result[] {
				new Result(235, 0),
				new Result(205, 0),
				new Result(175, 0),
				new Result(150, 50) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.C);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.ONE_METER);
		spec.setSystemId(0);
		spec.limitedDives = 5;
		spec.unlimitedDives = 2;
		spec.minAge = 12;
		spec.maxAge = 13;
		spec.ddLimit = new DD(9, 0);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_C;
		spec.resultClassDefaults = new Result[] {
				new Result(220, 0),
				new Result(190, 0),
				new Result(160, 0),
				new Result(140, 0) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.C);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.THREE_METERS);
		spec.setSystemId(0);
		spec.limitedDives = 5;
		spec.unlimitedDives = 2;
		spec.minAge = 12;
		spec.maxAge = 13;
		spec.ddLimit = new DD(9, 5);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_C;
		spec.resultClassDefaults = new Result[] {
				new Result(230, 0),
				new Result(200, 0),
				new Result(170, 0),
				new Result(147, 0) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.C);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.setSystemId(0);
		spec.limitedDives = 4;
		spec.unlimitedDives = 2;
		spec.maxHeight = Height.HEIGHT_7;
		spec.minAge = 12;
		spec.maxAge = 13;
		spec.ddLimit = new DD(7, 6);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_C;
		spec.resultClassDefaults = new Result[] {
				new Result(200, 0),
				new Result(170, 0),
				new Result(145, 0),
				new Result(126, 0) };
		seriesMap.put(spec, spec);

		// Junior synchro specs set no age group, only an age window of 14 to 18. By the ages
		// above, that window spans both B (14 to 15) and A (16 to 18). All four use unlimitedDives
		// 5 and requiredGroups 3.
		spec = new SeriesSpec(Type.SYNCRO);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.THREE_METERS);
		spec.unlimitedDives = 5;
		spec.requiredGroups = 3;
		spec.minAge = 14;
		spec.maxAge = 18;
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.SYNCRO);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.unlimitedDives = 5;
		spec.requiredGroups = 3;
		spec.minAge = 14;
		spec.maxAge = 18;
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.SYNCRO);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.THREE_METERS);
		spec.unlimitedDives = 5;
		spec.requiredGroups = 3;
		spec.minAge = 14;
		spec.maxAge = 18;
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.SYNCRO);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.unlimitedDives = 5;
		spec.requiredGroups = 3;
		spec.minAge = 14;
		spec.maxAge = 18;
		seriesMap.put(spec, spec);

		// F
		spec = new SeriesSpec(Type.NORMAL);
		// Class F sets no gender, height, age group, minAge or result classes. maxAge 9, three
		// unlimited dives and DiveValidatorF are all it defines.
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_F);
		// setNameFormat takes a format string followed by exactly one argument per %s in every
		// call here: one key here, and elsewhere a class key plus StockString values. A format and
		// its arguments must stay in step.
		spec.setNameFormat("%s", "class.F");
		spec.unlimitedDives = 3;
		spec.maxAge = 9;
		// DiveValidatorF receives the spec it is stored on; no other spec in this file uses this
		// validator.
		spec.diveValidator = new DiveValidatorF(spec);
		seriesMap.put(spec, spec);

		// E
		spec = new SeriesSpec(Type.NORMAL);
		// Class E has four specs, girls and boys on springboard and platform, all for age exactly
		// 10 because minAge equals maxAge. None sets a height, so springboard and platform are
		// told apart only by id and name format.
		spec.setGender(Gender.WOMEN);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_E_SPRINGBOARD);
		spec.setNameFormat("%s, %s, %s", "class.E", StockString.SERIES_GIRLS, StockString.SERIES_SPRINGBOARD);
		spec.unlimitedDives = 5;
		spec.minAge = 10;
		spec.maxAge = 10;
		spec.diveValidator = new DiveValidatorE(spec);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_E;
		spec.resultClassDefaults = new Result[] { new Result(75, 0) };
		seriesMap.put(spec, spec);

		// The boys' E springboard spec allows one more unlimited dive than the girls' (6 against
		// 5) and has a higher single default (90 against 75). The platform pair keeps the same
		// one-dive gap.
		spec = new SeriesSpec(Type.NORMAL);
		spec.setGender(Gender.MEN);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_E_SPRINGBOARD);
		spec.setNameFormat("%s, %s, %s", "class.E", StockString.SERIES_BOYS, StockString.SERIES_SPRINGBOARD);
		spec.unlimitedDives = 6;
		spec.minAge = 10;
		spec.maxAge = 10;
		spec.diveValidator = new DiveValidatorE(spec);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_E;
		spec.resultClassDefaults = new Result[] { new Result(90, 0) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setGender(Gender.WOMEN);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_E_PLATFORM);
		spec.setNameFormat("%s, %s, %s", "class.E", StockString.SERIES_GIRLS, StockString.SERIES_PLATFORM);
		spec.unlimitedDives = 4;
		spec.minAge = 10;
		spec.maxAge = 10;
		spec.diveValidator = new DiveValidatorE(spec);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_E;
		spec.resultClassDefaults = new Result[] { new Result(60, 0) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setGender(Gender.MEN);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_E_PLATFORM);
		spec.setNameFormat("%s, %s, %s", "class.E", StockString.SERIES_BOYS, StockString.SERIES_PLATFORM);
		spec.unlimitedDives = 5;
		spec.minAge = 10;
		spec.maxAge = 10;
		spec.diveValidator = new DiveValidatorE(spec);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_E;
		spec.resultClassDefaults = new Result[] { new Result(75, 0) };
		seriesMap.put(spec, spec);

		// D
		spec = new SeriesSpec(Type.NORMAL);
		// Class D specs are for age 11 only and have no diveValidator. The springboard pair sets
		// limitedDives 3 with ddLimit DD(5, 4), and girls' and boys' entries differ in
		// unlimitedDives and their single default.
		spec.setGender(Gender.WOMEN);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_D_SPRINGBOARD);
		spec.setNameFormat("%s, %s, %s", "class.D", StockString.SERIES_GIRLS, StockString.SERIES_SPRINGBOARD);
		spec.limitedDives = 3;
		spec.ddLimit = new DD(5, 4);
		spec.unlimitedDives = 2;
		spec.minAge = 11;
		spec.maxAge = 11;
		spec.resultClasses = JUNIOR_RESULT_CLASSES_D;
		spec.resultClassDefaults = new Result[] { new Result(100, 0) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setGender(Gender.MEN);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_D_SPRINGBOARD);
		spec.setNameFormat("%s, %s, %s", "class.D", StockString.SERIES_BOYS, StockString.SERIES_SPRINGBOARD);
		spec.limitedDives = 3;
		spec.ddLimit = new DD(5, 4);
		spec.unlimitedDives = 3;
		spec.minAge = 11;
		spec.maxAge = 11;
		spec.resultClasses = JUNIOR_RESULT_CLASSES_D;
		spec.resultClassDefaults = new Result[] { new Result(120, 0) };
		seriesMap.put(spec, spec);

		// Unlike class E, the D platform specs set height to PLATFORM. They also cap maxHeight at
		// Height.HEIGHT_5, set limitedDives 2 and set no ddLimit.
		spec = new SeriesSpec(Type.NORMAL);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_D_PLATFORM);
		spec.setNameFormat("%s, %s, %s", "class.D", StockString.SERIES_GIRLS, StockString.SERIES_PLATFORM);
		spec.maxHeight = Height.HEIGHT_5;
		spec.limitedDives = 2;
		spec.unlimitedDives = 2;
		spec.minAge = 11;
		spec.maxAge = 11;
		spec.resultClasses = JUNIOR_RESULT_CLASSES_D;
		spec.resultClassDefaults = new Result[] { new Result(80, 0) };
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_D_PLATFORM);
		spec.setNameFormat("%s, %s, %s", "class.D", StockString.SERIES_BOYS, StockString.SERIES_PLATFORM);
		spec.maxHeight = Height.HEIGHT_5;
		spec.limitedDives = 2;
		spec.unlimitedDives = 3;
		spec.minAge = 11;
		spec.maxAge = 11;
		spec.resultClasses = JUNIOR_RESULT_CLASSES_D;
		spec.resultClassDefaults = new Result[] { new Result(100, 0) };
		seriesMap.put(spec, spec);

		// B
		spec = new SeriesSpec(Type.NORMAL);
		// Ruleset-specific class B repeats the group B specs with the same ages, dive counts,
		// requiredGroups and defaults, adding an id, a name format and a DiveValidatorCB. The
		// combined springboard spec comes first and sets no height.
		spec.setAgeGroup(AgeGroup.B);
		spec.setGender(Gender.MEN);
		spec.setSystemId(0);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_B_SPRINGBOARD);
		spec.setNameFormat("%s, %s, %s", "class.B", StockString.SERIES_BOYS, StockString.SERIES_SPRINGBOARD);
		spec.limitedDives = 5;
		spec.unlimitedDives = 4;
		spec.minAge = 14;
		spec.maxAge = 15;
		spec.ddLimit = new DD(9, 0);
		// Only the combined springboard specs of classes B and C set ddLimit2. Its value, DD(9,
		// 5), is the three-metre ddLimit, while ddLimit keeps the one-metre DD(9, 0).
		spec.ddLimit2 = new DD(9, 5);
		// Twelve result classes, so twelve defaults follow: the men's one-metre B list, then the
		// men's three-metre B list.
		spec.resultClasses = JUNIOR_RESULT_CLASSES_B_SPRINGBOARD;
		spec.resultClassDefaults = new Result[] {
				new Result(370, 0),
				new Result(315, 0),
				new Result(295, 0),
				new Result(280, 0),
				new Result(240, 0),
				new Result(206, 50),
				new Result(385, 0),
				new Result(355, 0),
				new Result(330, 0),
				new Result(295, 0),
				new Result(250, 0),
				new Result(217, 0) };
		// DiveValidatorCB is assigned to every class B and class C spec, each time after all other
		// fields and just before the put.
		spec.diveValidator = new DiveValidatorCB(spec);
		seriesMap.put(spec, spec);

		// The one-metre, three-metre and platform specs that follow all share SERIES_ID_CLASS_B,
		// and they differ in height, name format, dive limits and defaults.
		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.B);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.ONE_METER);
		spec.setSystemId(0);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_B);
		spec.setNameFormat("%s, %s, %s", "class.B", StockString.SERIES_BOYS, StockString.SERIES_ONE_METER);
		spec.limitedDives = 5;
		spec.unlimitedDives = 4;
		spec.minAge = 14;
		spec.maxAge = 15;
		spec.ddLimit = new DD(9, 0);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_B;
		spec.resultClassDefaults = new Result[] {
				new Result(370, 0),
				new Result(315, 0),
				new Result(295, 0),
				new Result(280, 0),
				new Result(240, 0),
				new Result(206, 50) };
		spec.diveValidator = new DiveValidatorCB(spec);
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.B);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.THREE_METERS);
		spec.setSystemId(0);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_B);
		spec.setNameFormat("%s, %s, %s", "class.B", StockString.SERIES_BOYS, StockString.SERIES_THREE_METERS);
		spec.limitedDives = 5;
		spec.unlimitedDives = 4;
		spec.minAge = 14;
		spec.maxAge = 15;
		spec.ddLimit = new DD(9, 5);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_B;
		spec.resultClassDefaults = new Result[] {
				new Result(385, 0),
				new Result(355, 0),
				new Result(330, 0),
				new Result(295, 0),
				new Result(250, 0),
				new Result(217, 0) };
		spec.diveValidator = new DiveValidatorCB(spec);
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.B);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.setSystemId(0);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_B);
		spec.setNameFormat("%s, %s, %s", "class.B", StockString.SERIES_BOYS, StockString.SERIES_PLATFORM);
		spec.limitedDives = 4;
		spec.unlimitedDives = 4;
		spec.requiredGroups = 5;
		spec.minAge = 14;
		spec.maxAge = 15;
		spec.ddLimit = new DD(7, 6);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_B;
		spec.resultClassDefaults = new Result[] {
				new Result(365, 0),
				new Result(325, 0),
				new Result(310, 0),
				new Result(270, 0),
				new Result(225, 0),
				new Result(196, 0) };
		spec.diveValidator = new DiveValidatorCB(spec);
		seriesMap.put(spec, spec);

		// Girls' combined springboard spec. Its twelve defaults are the women's one-metre B list
		// followed by the women's three-metre B list.
		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.B);
		spec.setGender(Gender.WOMEN);
		spec.setSystemId(0);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_B_SPRINGBOARD);
		spec.setNameFormat("%s, %s, %s", "class.B", StockString.SERIES_GIRLS, StockString.SERIES_SPRINGBOARD);
		spec.limitedDives = 5;
		spec.unlimitedDives = 3;
		spec.minAge = 14;
		spec.maxAge = 15;
		spec.ddLimit = new DD(9, 0);
		spec.ddLimit2 = new DD(9, 5);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_B_SPRINGBOARD;
		spec.resultClassDefaults = new Result[] {
				new Result(315, 0),
				new Result(270, 0),
				new Result(260, 0),
				new Result(250, 0),
				new Result(210, 0),
				new Result(182, 0),
				new Result(340, 0),
				new Result(300, 0),
				new Result(280, 0),
				new Result(260, 0),
				new Result(220, 0),
				new Result(189, 0) };
		spec.diveValidator = new DiveValidatorCB(spec);
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.B);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.ONE_METER);
		spec.setSystemId(0);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_B);
		spec.setNameFormat("%s, %s, %s", "class.B", StockString.SERIES_GIRLS, StockString.SERIES_ONE_METER);
		spec.limitedDives = 5;
		spec.unlimitedDives = 3;
		spec.minAge = 14;
		spec.maxAge = 15;
		spec.ddLimit = new DD(9, 0);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_B;
		spec.resultClassDefaults = new Result[] {
				new Result(315, 0),
				new Result(270, 0),
				new Result(260, 0),
				new Result(250, 0),
				new Result(210, 0),
				new Result(182, 0) };
		spec.diveValidator = new DiveValidatorCB(spec);
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.B);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.THREE_METERS);
		spec.setSystemId(0);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_B);
		spec.setNameFormat("%s, %s, %s", "class.B", StockString.SERIES_GIRLS, StockString.SERIES_THREE_METERS);
		spec.limitedDives = 5;
		spec.unlimitedDives = 3;
		spec.minAge = 14;
		spec.maxAge = 15;
		spec.ddLimit = new DD(9, 5);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_B;
		spec.resultClassDefaults = new Result[] {
				new Result(340, 0),
				new Result(300, 0),
				new Result(280, 0),
				new Result(260, 0),
				new Result(220, 0),
				new Result(189, 0) };
		spec.diveValidator = new DiveValidatorCB(spec);
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.B);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.setSystemId(0);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_B);
		spec.setNameFormat("%s, %s, %s", "class.B", StockString.SERIES_GIRLS, StockString.SERIES_PLATFORM);
		spec.limitedDives = 4;
		spec.unlimitedDives = 3;
		spec.requiredGroups = 5;
		spec.minAge = 14;
		spec.maxAge = 15;
		spec.ddLimit = new DD(7, 6);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_B;
		spec.resultClassDefaults = new Result[] {
				new Result(315, 0),
				new Result(260, 0),
				new Result(250, 0),
				new Result(230, 0),
				new Result(195, 0),
				new Result(168, 0) };
		spec.diveValidator = new DiveValidatorCB(spec);
		seriesMap.put(spec, spec);

		// C
		spec = new SeriesSpec(Type.NORMAL);
		// Ruleset-specific class C follows the class B layout. A combined springboard spec with
		// ddLimit2 and eight defaults comes first, then one-metre, three-metre and platform specs
		// that copy the group C values, with the platform spec again capped at Height.HEIGHT_7.
		spec.setAgeGroup(AgeGroup.C);
		spec.setGender(Gender.MEN);
		spec.setSystemId(0);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_C_SPRINGBOARD);
		spec.setNameFormat("%s, %s, %s", "class.C", StockString.SERIES_BOYS, StockString.SERIES_SPRINGBOARD);
		spec.limitedDives = 5;
		spec.unlimitedDives = 3;
		spec.minAge = 12;
		spec.maxAge = 13;
		spec.ddLimit = new DD(9, 0);
		spec.ddLimit2 = new DD(9, 5);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_C_SPRINGBOARD;
		// Eight defaults: the one-metre C list ending in Result(164, 50), followed by the
		// three-metre C list ending in Result(171, 50).
		spec.resultClassDefaults = new Result[] {
				new Result(255, 0),
				new Result(225, 0),
				new Result(190, 0),
				new Result(164, 50),
				new Result(265, 0),
				new Result(235, 0),
				new Result(200, 0),
				new Result(171, 50) };
		spec.diveValidator = new DiveValidatorCB(spec);
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.C);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.ONE_METER);
		spec.setSystemId(0);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_C);
		spec.setNameFormat("%s, %s, %s", "class.C", StockString.SERIES_BOYS, StockString.SERIES_ONE_METER);
		spec.limitedDives = 5;
		spec.unlimitedDives = 3;
		spec.minAge = 12;
		spec.maxAge = 13;
		spec.ddLimit = new DD(9, 0);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_C;
		spec.resultClassDefaults = new Result[] {
				new Result(255, 0),
				new Result(225, 0),
				new Result(190, 0),
				new Result(164, 50) };
		spec.diveValidator = new DiveValidatorCB(spec);
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.C);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.THREE_METERS);
		spec.setSystemId(0);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_C);
		spec.setNameFormat("%s, %s, %s", "class.C", StockString.SERIES_BOYS, StockString.SERIES_THREE_METERS);
		spec.limitedDives = 5;
		spec.unlimitedDives = 3;
		spec.minAge = 12;
		spec.maxAge = 13;
		spec.ddLimit = new DD(9, 5);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_C;
		spec.resultClassDefaults = new Result[] {
				new Result(265, 0),
				new Result(235, 0),
				new Result(200, 0),
				new Result(171, 50) };
		spec.diveValidator = new DiveValidatorCB(spec);
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.C);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.setSystemId(0);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_C);
		spec.setNameFormat("%s, %s, %s", "class.C", StockString.SERIES_BOYS, StockString.SERIES_PLATFORM);
		spec.limitedDives = 4;
		spec.unlimitedDives = 3;
		spec.maxHeight = Height.HEIGHT_7;
		spec.minAge = 12;
		spec.maxAge = 13;
		spec.ddLimit = new DD(7, 6);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_C;
		spec.resultClassDefaults = new Result[] {
				new Result(235, 0),
				new Result(205, 0),
				new Result(175, 0),
				new Result(150, 50) };
		spec.diveValidator = new DiveValidatorCB(spec);
		seriesMap.put(spec, spec);

		// Girls' combined C springboard spec. It holds four one-metre defaults then four
		// three-metre defaults, with unlimitedDives 2 as in every women's C spec.
		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.C);
		spec.setGender(Gender.WOMEN);
		spec.setSystemId(0);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_C_SPRINGBOARD);
		spec.setNameFormat("%s, %s, %s", "class.C", StockString.SERIES_GIRLS, StockString.SERIES_SPRINGBOARD);
		spec.limitedDives = 5;
		spec.unlimitedDives = 2;
		spec.minAge = 12;
		spec.maxAge = 13;
		spec.ddLimit = new DD(9, 0);
		spec.ddLimit2 = new DD(9, 5);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_C_SPRINGBOARD;
		spec.resultClassDefaults = new Result[] {
				new Result(220, 0),
				new Result(190, 0),
				new Result(160, 0),
				new Result(140, 0),
				new Result(230, 0),
				new Result(200, 0),
				new Result(170, 0),
				new Result(147, 0) };
		spec.diveValidator = new DiveValidatorCB(spec);
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.C);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.ONE_METER);
		spec.setSystemId(0);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_C);
		spec.setNameFormat("%s, %s, %s", "class.C", StockString.SERIES_GIRLS, StockString.SERIES_ONE_METER);
		spec.limitedDives = 5;
		spec.unlimitedDives = 2;
		spec.minAge = 12;
		spec.maxAge = 13;
		spec.ddLimit = new DD(9, 0);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_C;
		spec.resultClassDefaults = new Result[] {
				new Result(220, 0),
				new Result(190, 0),
				new Result(160, 0),
				new Result(140, 0) };
		spec.diveValidator = new DiveValidatorCB(spec);
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.C);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.THREE_METERS);
		spec.setSystemId(0);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_C);
		spec.setNameFormat("%s, %s, %s", "class.C", StockString.SERIES_GIRLS, StockString.SERIES_THREE_METERS);
		spec.limitedDives = 5;
		spec.unlimitedDives = 2;
		spec.minAge = 12;
		spec.maxAge = 13;
		spec.ddLimit = new DD(9, 5);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_C;
		spec.resultClassDefaults = new Result[] {
				new Result(230, 0),
				new Result(200, 0),
				new Result(170, 0),
				new Result(147, 0) };
		spec.diveValidator = new DiveValidatorCB(spec);
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.C);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.setSystemId(0);
		spec.setRulesetSpecific(true, SERIES_ID_CLASS_C);
		spec.setNameFormat("%s, %s, %s", "class.C", StockString.SERIES_GIRLS, StockString.SERIES_PLATFORM);
		spec.limitedDives = 4;
		spec.unlimitedDives = 2;
		spec.maxHeight = Height.HEIGHT_7;
		spec.minAge = 12;
		spec.maxAge = 13;
		spec.ddLimit = new DD(7, 6);
		spec.resultClasses = JUNIOR_RESULT_CLASSES_C;
		spec.resultClassDefaults = new Result[] {
				new Result(200, 0),
				new Result(170, 0),
				new Result(145, 0),
				new Result(126, 0) };
		spec.diveValidator = new DiveValidatorCB(spec);

		seriesMap.put(spec, spec);

		// Open
		spec = new SeriesSpec(Type.NORMAL);
		// The six open specs are senior and set only age group, gender, height, id, name format
		// and unlimitedDives (six for men, five for women). They have no systemId, limitedDives,
		// ddLimit, result classes or validator.
		spec.setAgeGroup(AgeGroup.SENIOR);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.setRulesetSpecific(true, SERIES_ID_OPEN);
		// Open name formats use StockString.SERIES_MEN and SERIES_WOMEN, whereas the junior
		// classes use SERIES_BOYS and SERIES_GIRLS.
		spec.setNameFormat("%s, %s, %s", "open", StockString.SERIES_MEN, StockString.SERIES_PLATFORM);
		spec.unlimitedDives = 6;
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.SENIOR);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.ONE_METER);
		spec.setRulesetSpecific(true, SERIES_ID_OPEN);
		spec.setNameFormat("%s, %s, %s", "open", StockString.SERIES_MEN, StockString.SERIES_ONE_METER);
		spec.unlimitedDives = 6;
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.SENIOR);
		spec.setGender(Gender.MEN);
		spec.setHeight(Series.Height.THREE_METERS);
		spec.setRulesetSpecific(true, SERIES_ID_OPEN);
		spec.setNameFormat("%s, %s, %s", "open", StockString.SERIES_MEN, StockString.SERIES_THREE_METERS);
		spec.unlimitedDives = 6;
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.SENIOR);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.PLATFORM);
		spec.setRulesetSpecific(true, SERIES_ID_OPEN);
		spec.setNameFormat("%s, %s, %s", "open", StockString.SERIES_WOMEN, StockString.SERIES_PLATFORM);
		spec.unlimitedDives = 5;
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.SENIOR);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.ONE_METER);
		spec.setRulesetSpecific(true, SERIES_ID_OPEN);
		spec.setNameFormat("%s, %s, %s", "open", StockString.SERIES_WOMEN, StockString.SERIES_ONE_METER);
		spec.unlimitedDives = 5;
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.NORMAL);
		spec.setAgeGroup(AgeGroup.SENIOR);
		spec.setGender(Gender.WOMEN);
		spec.setHeight(Series.Height.THREE_METERS);
		spec.setRulesetSpecific(true, SERIES_ID_OPEN);
		spec.setNameFormat("%s, %s, %s", "open", StockString.SERIES_WOMEN, StockString.SERIES_THREE_METERS);
		spec.unlimitedDives = 5;
		seriesMap.put(spec, spec);

		// synchro
		spec = new SeriesSpec(Type.SYNCRO);
		// The four synk specs set no gender, height or ages, so only the id and the two-part name
		// set them apart. synk1 has unlimitedDives 4 and a DiveValidatorS1.
		spec.setRulesetSpecific(true, SERIES_ID_SYNK1_SPRINGBOARD);
		spec.setNameFormat("%s, %s", "synk1", StockString.SERIES_SPRINGBOARD);
		spec.unlimitedDives = 4;
		spec.diveValidator = new DiveValidatorS1(spec);
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.SYNCRO);
		spec.setRulesetSpecific(true, SERIES_ID_SYNK1_PLATFORM);
		spec.setNameFormat("%s, %s", "synk1", StockString.SERIES_PLATFORM);
		spec.unlimitedDives = 4;
		spec.diveValidator = new DiveValidatorS1(spec);
		seriesMap.put(spec, spec);

		// The synk2 pair allows one more unlimited dive than synk1 (5 against 4) and sets no
		// diveValidator.
		spec = new SeriesSpec(Type.SYNCRO);
		spec.setRulesetSpecific(true, SERIES_ID_SYNK2_SPRINGBOARD);
		spec.setNameFormat("%s, %s", "synk2", StockString.SERIES_SPRINGBOARD);
		spec.unlimitedDives = 5;
		seriesMap.put(spec, spec);

		spec = new SeriesSpec(Type.SYNCRO);
		spec.setRulesetSpecific(true, SERIES_ID_SYNK2_PLATFORM);
		spec.setNameFormat("%s, %s", "synk2", StockString.SERIES_PLATFORM);
		spec.unlimitedDives = 5;
		seriesMap.put(spec, spec);

		// The caller receives the mutable HashMap itself. Each call builds new specs, but the
		// result-class arrays inside them are the same static objects on every call.
		return seriesMap;
	}
}
