/*
 * Tests the FINA 2013 static API. It covers dive numbers parsed and printed back with their DD,
 * counted award sums for individual and synchronised panels, dive list checks through
 * AbstractRuleset.checkDiveList with FINA2013.DiveValidator, and judge panel counts. Events are
 * anonymous stubs and dives are dynamic proxies, so no competition data is needed.
 */
package raltavio.competition.fina;

import org.junit.Test;
import raltavio.competition.AbstractRuleset;
import raltavio.competition.Award;
import raltavio.competition.DD;
import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Event;
import raltavio.competition.Height;
import raltavio.competition.JudgeType;
import raltavio.competition.Result;
import raltavio.competition.Ruleset.DiverCheckStatus;
import raltavio.competition.Series;

import java.lang.reflect.Proxy;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FINA2013Test {

	/**
	 * Individual events are made with no judge types, so calling getJudgeType on them throws
	 * ArrayIndexOutOfBoundsException; getSeries returns a new Series on each call.
	 */
	private static Event event(final boolean syncro, final JudgeType... judges) {
		return new Event() {
			public boolean isSyncro() {
				return syncro;
			}

			public Series getSeries() {
				return new Series(syncro ? Series.Type.SYNCRO : Series.Type.NORMAL);
			}

			public Date getStartDate() {
				return new Date();
			}

			public JudgeType getJudgeType(int position) {
				return judges[position];
			}
		};
	}

	/** A dive of a list: position, FINA number and height; empty if the number is null. */
	private static Dive dive(int position, String number, Height height) {
		DiveNumber dn = FINA2013.parseDive(number);
		// The handler answers five Dive methods by name and returns Boolean.FALSE for every other
		// call, so code under test may call only these and boolean-returning methods.
		return (Dive) Proxy.newProxyInstance(Dive.class.getClassLoader(), new Class<?>[] { Dive.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getPosition": return position;
					case "getDive": return dn;
					case "getHeight": return height;
					case "getDD": return FINA2013.calculateDD(dn, height);
					case "isEmpty": return number == null;
					default: return false;
					}
				});
	}

	private static Dive[] diveList(Height height, String... numbers) {
		Dive[] rv = new Dive[numbers.length];
		for (int i = 0; i < numbers.length; i++)
			rv[i] = dive(i, numbers[i], numbers[i] == null ? null : height);
		return rv;
	}

	private static Award[] awards(double... values) {
		Award[] rv = new Award[values.length];
		for (int i = 0; i < values.length; i++)
			rv[i] = new Award((int) values[i], values[i] % 1 == 0 ? 0 : 5);
		return rv;
	}

	@Test
	public void ddOfCommonDives() {
		// Each row holds a dive number, a height and the expected DD text; the loop also checks
		// that printing the parsed number gives back the same text.
		Object[][] cases = {
			{ "101A", Height.HEIGHT_1, "1.4" },
			{ "107B", Height.HEIGHT_3, "3.1" },
			{ "109C", Height.HEIGHT_10, "3.7" },
			{ "5253B", Height.HEIGHT_3, "3.3" },
			{ "626C", Height.HEIGHT_10, "3.3" },
		};
		for (Object[] c : cases) {
			DiveNumber dn = FINA2013.parseDive((String) c[0]);
			assertEquals(c[0], FINA2013.toString(dn));
			assertEquals(c[0] + " " + c[1], DD.valueOf((String) c[2]), FINA2013.calculateDD(dn, (Height) c[1]));
		}
		// armstand dives have no DD from springboard
		assertNull(FINA2013.calculateDD(FINA2013.parseDive("626C"), Height.HEIGHT_3));
	}

	@Test
	public void countedAwardsDropHighestAndLowest() {
		// Kept awards are 6 + 7 + 6.5 = 19.5; in the 7-judge case, removing 9, one 7, 4 and
		// another 7 leaves three 7s, 21.0.
		Event individual = event(false);
		// 5 judges: 8.0 and 5.5 dropped
		assertEquals(new Result(19, 50), FINA2013.calculateSum(individual, awards(6, 7, 6.5, 8, 5.5), 5, true));
		// 7 judges: two highest and two lowest dropped, equal awards dropped once each
		assertEquals(new Result(21, 0), FINA2013.calculateSum(individual, awards(7, 7, 7, 7, 9, 4, 7), 7, true));
		// 11-judge synchro panel: middle execution award of each diver and the middle three synchronisation awards, x 0.6
		JudgeType a = JudgeType.A, b = JudgeType.B, s = JudgeType.SYNCRO;
		// Judge types go by position: awards 0-2 are A, 3-5 are B and 6-10 are synchronisation, so
		// A 7, 8, 6 keeps 7, B 7.5, 9, 5 keeps 7.5, and synchronisation 8, 8.5, 8, 9, 7 keeps 8,
		// 8.5 and 8.
		Event syncro = event(true, a, a, a, b, b, b, s, s, s, s, s);
		Award[] synchroAwards = awards(7, 8, 6, 7.5, 9, 5, 8, 8.5, 8, 9, 7);
		// (7 + 7.5 + 8 + 8.5 + 8) x 0.6 = 23.4
		assertEquals(new Result(23, 40), FINA2013.calculateSum(syncro, synchroAwards, 11, true));
		Result[] parts = FINA2013.calculateSynchroResults(syncro, synchroAwards, 11, new DD(3, 0));
		// each part on the scale of three awards: 7 x 3 x 3.0
		assertEquals(new Result(63, 0), parts[0]);
		// 7.5 x 3 x 3.0 = 67.5.
		assertEquals(new Result(67, 50), parts[1]);
		assertEquals(new Result(73, 50), parts[2]); // (8 + 8.5 + 8) x 3.0
	}

	@Test
	public void diveResultIsCountedAwardsTimesDD() {
		Result sum = FINA2013.calculateSum(event(false), awards(6, 7, 6.5, 8, 5.5), 5, true);
		// 19.5 x DD 3.1 = 60.45.
		assertEquals(new Result(60, 45), sum.multiply(FINA2013.calculateDD(FINA2013.parseDive("107B"), Height.HEIGHT_3)));
		// the award the next dive needs to pass a result: 30 points with DD 2.0 take 5.0
		assertEquals(new Award(5, 0), AbstractRuleset.difference(new Result(130, 0), new Result(100, 0), new DD(2, 0)));
		// A 100-point gap at DD 2.0 gives null, where the 30-point gap gave 5.0.
		assertNull(AbstractRuleset.difference(new Result(200, 0), new Result(100, 0), new DD(2, 0)));
	}

	/**
	 * Men's 1 m list: no limited dives, six unlimited, five required groups, no DD limit and no
	 * lowest or highest height.
	 */
	private static DiverCheckStatus checkMen1m(String... numbers) {
		return AbstractRuleset.checkDiveList(diveList(Height.HEIGHT_1, numbers), 6,
				new FINA2013.DiveValidator(0, 6, 5, null, Series.Height.ONE_METER, null, null)).status;
	}

	@Test
	public void diveListChecks() {
		assertEquals(DiverCheckStatus.OK, checkMen1m("103B", "203B", "303B", "403B", "5132D", "105B"));
		// 103C differs from 103B only in its position letter and still counts as the same dive.
		assertEquals(DiverCheckStatus.INVALID_DIVELIST_SAME_DIVE, checkMen1m("103B", "203B", "303B", "403B", "5132D", "103C"));
		// Only groups 1, 2, 3 and 5 appear, one short of the five required.
		assertEquals(DiverCheckStatus.INVALID_DIVELIST_TOO_FEW_UNLIMITED_GROUPS,
				checkMen1m("101B", "103B", "201B", "203B", "301B", "5132D"));
		assertEquals(DiverCheckStatus.INVALID_DIVELIST_TOO_FEW_DIVES, checkMen1m("103B", "203B", "303B", "403B", "5132D", null));
		// An empty slot in the middle gives the general INVALID_DIVELIST, while an empty last slot
		// gives INVALID_DIVELIST_TOO_FEW_DIVES.
		assertEquals(DiverCheckStatus.INVALID_DIVELIST, checkMen1m("103B", "203B", null, "403B", "5132D", "105B"));
		// juniors: the limited dives must come from different groups and stay under the DD limit
		FINA2013.DiveValidator junior = new FINA2013.DiveValidator(5, 1, 0, new DD(9, 5), Series.Height.ONE_METER, null, null);
		// 101A and 103B are both from group 1.
		assertEquals(DiverCheckStatus.INVALID_DIVELIST_TOO_FEW_LIMITED_GROUPS, AbstractRuleset.checkDiveList(
				diveList(Height.HEIGHT_1, "101A", "103B", "201A", "301A", "401A", "5132D"), 6, junior).status);
		junior = new FINA2013.DiveValidator(5, 1, 0, new DD(9, 5), Series.Height.ONE_METER, null, null);
		assertEquals(DiverCheckStatus.INVALID_DIVELIST_EXCEEDS_DD_LIMIT, AbstractRuleset.checkDiveList(
				diveList(Height.HEIGHT_1, "105B", "203B", "303B", "403B", "5132D", "101A"), 6, junior).status);
		// a dive from the wrong board
		Dive[] wrongHeight = diveList(Height.HEIGHT_1, "103B", "203B", "303B", "403B", "5132D", "105B");
		// Only the last dive is replaced and it keeps position 5, so the list differs from the
		// passing one only in that dive's height.
		wrongHeight[5] = dive(5, "105B", Height.HEIGHT_3);
		assertEquals(DiverCheckStatus.INVALID_DIVELIST_WRONG_HEIGHT, AbstractRuleset.checkDiveList(wrongHeight, 6,
				new FINA2013.DiveValidator(0, 6, 5, null, Series.Height.ONE_METER, null, null)).status);
	}

	@Test
	public void judgePanels() {
		assertTrue(FINA2013.checkJudges(event(false), false, 5, 0));
		assertTrue(FINA2013.checkJudges(event(false), false, 7, 0));
		// Five and seven judges pass for an individual event; four fails.
		assertFalse(FINA2013.checkJudges(event(false), false, 4, 0));
		JudgeType a = JudgeType.A, b = JudgeType.B, s = JudgeType.SYNCRO;
		assertTrue(FINA2013.checkJudges(event(true, a, a, a, b, b, b, s, s, s, s, s), false, 11, 0));
		// The same 11 judges fail when four are A and two are B instead of three of each.
		assertFalse(FINA2013.checkJudges(event(true, a, a, a, a, b, b, s, s, s, s, s), false, 11, 0));
	}
}
