/*
 * Checks the expression language's built-in global functions and its string and list members by
 * evaluating expressions against the shared dive-list fixture `LIST`. Most checks wrap several
 * expressions in `array(...)`, so one call returns an `Object[]` that is compared element by
 * element; the expected values include integer kinds (`24` against `24L`) as well as the values
 * themselves. The last test binds big numbers directly through an `Interpreter`.
 */
package raltavio.util.dcfl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static raltavio.util.dcfl.DiveListRuleTest.LIST;
import static raltavio.util.dcfl.DiveListRuleTest.eval;
import static raltavio.util.dcfl.DiveListRuleTest.parse;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

import raltavio.util.dcfl.bind.DefaultGlobalObject;
import raltavio.util.dcfl.core.Interpreter;

/**
 * The built-in functions and the list and string members.
 */
public class FunctionsTest {

	private static Object[] evalArray(String expr) throws Exception {
		// `array(...)` evaluates to an `Object[]`, so the cast is valid only for expressions built
		// with it.
		return (Object[]) eval(expr, LIST);
	}

	@Test
	public void stringMembers() throws Exception {
		// The `.replace(".dive", ...)` on the source text turns every `.dive` member call into a
		// call on `dives[3].dive`, whose value the results show is "5253B"; for example, removing
		// "B" gives "5253", and replacing each "2" with "-" then gives "5-53".
		assertArrayEquals(new Object[] {true, true, true, true, false, 1L, 2L, "5-53", "x53B", "52X3B", "5253B!7"},
			evalArray(("array(.dive.startsWith(\"52\"), .dive.endsWith(\"B\"), .dive.contains(\"25\"),"
				+ " .dive.matches(\"[1-6][0-9]+[A-D]\"), .dive.matches(\"[0-9]+\"), .dive.indexOf(\"2\"),"
				+ " .dive.lastIndexOf(\"5\"), .dive.replace(\"B\", \"\").replaceAll(\"[2]\", \"-\"),"
				+ " .dive.replaceFirst(\"[0-9]{2}\", \"x\"), .dive.replace(\"5\", \"X\").replaceFirst(\"X\", \"5\"),"
				+ " .dive.append(\"!\", 7))").replace(".dive", "dives[3].dive")));
		// Filtering out "2" leaves 5, 5, 3 and B, and `distinct` keeps 5, 3 and B, so the length
		// is 3.
		assertArrayEquals(new Object[] {"5253b", 5L, 3L, "23", "253"}, evalArray(
			"array(\"5253B\".lowerCase, \"5253B\".length, \"5253B\".filter({this != \"2\"}).distinct().length,"
			+ " \"5253B\"[2].append(\"3\"), \"5253B\"[2:3])"));
	}

	@Test
	public void listMembers() throws Exception {
		assertEquals(Arrays.asList(30, 30, 28, 24), eval("dives.sort({.dd}).reverse.select({.dd})[1..]", LIST));
		// `seq(3)` yields 1, 2 and 3, and `append` adds 5 at the end.
		assertEquals(Arrays.asList(1L, 2L, 3L, 5L), eval("seq(3).append(5)", LIST));
		assertEquals(Arrays.asList(7L, 1L), eval("seq(3, 2).append(seq(2, 3)).append(7, 1)[3..]", LIST));
		assertArrayEquals(new Object[] {1L, 4L, 24, true},
			evalArray("array(seq(4).sort().indexOf(2), seq(4).append(2).lastIndexOf(2),"
				+ " dives.select({.dd}).sort()[1], dives.filter({.height = 3}).distinct({.dd > 25}).length = 2)"));
		assertEquals(Arrays.asList(4L, 5L), eval("seq(6)[4..-1]", LIST));
	}

	@Test
	public void globalFunctions() throws Exception {
		// The minimum of the `dd` list stays the Integer 24, while the sum over the same list
		// comes back as the Long 112L.
		assertArrayEquals(new Object[] {"3", 24L, 2.8, 3.0, 2.0, 3L, 9L, 24, 112L, 6L},
			evalArray("array(string(3), integer(\"24\"), float(\"2.8\"), math.ceil(2.1), math.floor(2.9),"
				+ " math.min(seq(3, 9)), math.max(4, 9, 1), math.min(dives.select({.dd})),"
				+ " math.sum(dives.select({.dd})), math.sum(1, 2, 3))"));
	}

	@Test
	public void mixedNumbersCompareByValue() throws Exception {
		// Each minimum or maximum keeps the type of the value it picks: 2.5 stays a double and 1L
		// a Long, and `integer(2.8)` truncates to 2L.
		assertArrayEquals(new Object[] {2.5, 1L, 25L, 2L}, evalArray(
			"array(math.max(1, 2.5), math.min(3, 1, 2.5), math.max(dives[1].dd, 25), integer(2.8))"));
		// Integers and Longs sort together by value, so the appended 25L lands between 24 and 28.
		assertEquals(Arrays.asList(24, 25L, 28, 30, 30), eval("dives.select({.dd}).append(25).sort()", LIST));
		// bound big numbers: a decimal divided without a terminating quotient, an integer plus a fraction
		Interpreter i = new Interpreter(DefaultGlobalObject.INSTANCE);
		i.define("one", BigDecimal.ONE);
		i.define("two", BigInteger.TWO);
		// A plain `BigDecimal` divide of 1 by 3 would throw because the quotient never ends; here
		// it comes back cut to 34 significant digits.
		assertEquals("0.3333333333333333333333333333333333", i.evaluate(parse("one / 3"), null).toString());
		assertEquals("2.5", i.evaluate(parse("two + 0.5"), null).toString());
	}
}
