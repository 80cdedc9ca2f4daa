/*
 * Runs DCFL rules over a fixed list of dives the way a dive-list validator would. Each call builds
 * a fresh Interpreter on the default global object, types "dives" as an array of Dive, binds it to
 * a List, optimizes the parsed rule and evaluates it. The tests cover a full rule, indexing and
 * slicing, operator order, strings and missing fields, and folding with if and for. They also
 * cover the errors for bad syntax, unknown names, wrong calls and non-boolean results.
 */
package raltavio.util.dcfl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import raltavio.util.dcfl.bind.DCFLObject;
import raltavio.util.dcfl.bind.DefaultGlobalObject;
import raltavio.util.dcfl.core.ErrorCode;
import raltavio.util.dcfl.core.Expression;
import raltavio.util.dcfl.core.Interpreter;
import raltavio.util.dcfl.core.InvalidExpressionException;
import raltavio.util.dcfl.core.InvalidSyntaxException;
import raltavio.util.dcfl.core.Parser;
import raltavio.util.dcfl.core.ProgramException;
import raltavio.util.dcfl.core.Tokenizer;

/**
 * Dive-list rules as the user rulesets' DiveListValidator runs them: "dives" typed as an array of
 * DCFL objects with public fields, bound to a List of them.
 */
public class DiveListRuleTest {

	/** The fields of a user ruleset's DCFL dive that the rules below read. */
	public static class Dive implements DCFLObject {
		public static class Details implements DCFLObject {
			public int group;
		}
		public String dive;
		public int height;
		public int dd;
		public Details details = new Details();

		Dive(String dive, int height, int dd) {
			this.dive = dive;
			this.height = height;
			this.dd = dd;
			// The group is the first digit of the code, so "5253B" is group 5.
			details.group = dive.charAt(0) - '0';
		}
	}

	/**
	 * These dives fall in groups 1, 2, 5 and 3, with DDs 24 + 30 + 28 + 30 = 112 and one dive at
	 * height 1.
	 */
	static final List<Dive> LIST = Arrays.asList(new Dive("105B", 3, 24), new Dive("205C", 3, 30),
		new Dive("5253B", 3, 28), new Dive("305C", 1, 30));

	static Expression parse(String rule) throws Exception {
		return new Parser(new Tokenizer(new StringReader(rule))).parse();
	}

	static Object eval(String rule, List<Dive> dives) throws Exception {
		Interpreter i = new Interpreter(DefaultGlobalObject.INSTANCE);
		i.defineType("dives", Dive[].class);
		i.define("dives", dives);
		return i.evaluate(i.optimize(parse(rule)), null);
	}

	static boolean check(String rule, List<Dive> dives) throws Exception {
		Interpreter i = new Interpreter(DefaultGlobalObject.INSTANCE);
		i.defineType("dives", Dive[].class);
		i.define("dives", dives);
		// Unlike eval, this asks for a Boolean result, and a rule yielding anything else fails
		// with UNEXPECTED_TYPE.
		return i.evaluate(Boolean.class, i.optimize(parse(rule)), null);
	}

	/**
	 * Returns the ProgramException the rule raises against LIST; a rule that evaluates without one
	 * fails the test.
	 */
	static ProgramException error(String rule) throws Exception {
		try {
			eval(rule, LIST);
		} catch (ProgramException ex) {
			return ex;
		}
		fail("no error: " + rule);
		return null;
	}

	@Test
	public void ruleOverGroupsDdAndHeightsAcceptsAndRejectsDiveLists() throws Exception {
		String rule = "dives.select({.details.group}).distinct().length >= 4 # groups\n"
			+ "& math.sum(dives.select({.dd})) <= 112 & dives.filter({.height = 1}).length < 2";
		// The full list has four groups, a DD sum of 112 exactly at the limit and one height-1
		// dive, so the rule is true.
		assertTrue(check(rule, LIST));
		// The first three dives reach only groups 1, 2 and 5.
		assertFalse(check(rule, LIST.subList(0, 3)));
		// There are four groups again, but 24 + 30 + 28 + 31 = 113 exceeds 112.
		assertFalse(check(rule, Arrays.asList(LIST.get(0), LIST.get(1), LIST.get(2), new Dive("405C", 1, 31))));
	}

	@Test
	public void typedFieldAccessIndexesDivesFromOne() throws Exception {
		// Indexes start at 1: dives[1] is 105B and dives[4] is the height-1 dive.
		assertEquals(Boolean.TRUE, eval("dives[1].dive = \"105B\" & dives[4].height = 1", LIST));
		// Ranges include both ends: dives[2..3] is 205C and 5253B, and its second item is 5253B.
		assertEquals("5253B", eval("dives[2..3][2].dive", LIST));
	}

	@Test
	public void operatorsBindInTheUsualOrder() throws Exception {
		// Unary minus binds tightest: (-2) * 3 + 2 = -4, returned as a Long.
		assertEquals(-4L, eval("-2 * 3 + 2", LIST));
		assertEquals(true, eval("1 + 2 * 3 = 7", LIST));
		assertEquals(true, eval("dives.length >= 4 & 6 > 5 | false", LIST));
		// A float operand gives a float quotient, 2.5 rather than 2.
		assertEquals(2.5, eval("5.0 / 2", LIST));
		assertEquals(true, eval("!(7 % 2 = 0) & (1 << 3) = 8 & ~0 = -1", LIST));
		assertEquals(true, eval("1 = 2 + 3 * 4 - 13", LIST));
		// & has a looser priority than arithmetic and =, so this reads true & ((1 + 6 - 7) = 0).
		assertEquals(true, eval("true & 1 + 2 * 3 - 7 = 0", LIST));
	}

	@Test
	public void missingFieldsEscapedQuotesAndSlicesOfElements() throws Exception {
		Dive d = new Dive("105B", 3, 24);
		d.dive = null;
		// A null field compares unequal to a string instead of failing.
		assertEquals(true, eval("dives[1].dive != \"105B\"", Arrays.asList(d)));
		assertEquals(true, eval("'it\\'s' = \"it's\"", LIST));
		// dives.select({.dive})[1] is "105B", and its slice [1..2] is "10", of length 2.
		assertEquals(2L, eval("dives.select({.dive})[1][1..2].length", LIST));
		// The second = of == is rejected at column 22, which shows that columns count from 1.
		assertEquals("1:22:UNEXPECTED_TOKEN [=]", error("dives[1].dive = \"1\" == 1").getMessage());
	}

	@Test
	public void ifAndForFoldOverDives() throws Exception {
		// Starting from 0, the block adds each dd in turn: 0 + 24 + 30 + 28 + 30 = 112, with
		// this[1] as the running value and this[2] as the current dive.
		assertEquals(112L, eval("for(dives, 0, {this[1] + (this[2]).dd})", LIST));
		// Height 10 is not below 5, so the second block's result is returned.
		assertEquals("platform", eval("if(dives[1].height < 5, {\"springboard\"}, {\"platform\"})",
			Arrays.asList(new Dive("107C", 10, 33))));
	}

	@Test
	public void badRuleGivesSyntaxErrorWithPosition() throws Exception {
		ProgramException ex = error("dives.length == 6");
		assertTrue(ex instanceof InvalidSyntaxException);
		assertEquals(ErrorCode.UNEXPECTED_TOKEN, ex.getErrorCode());
		assertEquals("1:15:UNEXPECTED_TOKEN [=]", ex.getMessage());
		assertEquals(ErrorCode.END_OF_EXPRESSION, error("(dives.length > 1").getErrorCode());
		assertEquals("2:9:INVALID_NAME [true]", error("\n  dives.true = 1").getMessage());
	}

	@Test
	public void unknownNamesAndWrongCallsFailWhenTheRuleIsChecked() throws Exception {
		ProgramException ex = error("dives.length > 1 & nosuch.length > 0");
		assertTrue(ex instanceof InvalidExpressionException);
		assertEquals(ErrorCode.UNDEFINED_SYMBOL, ex.getErrorCode());
		assertEquals(ErrorCode.UNDEFINED_SYMBOL, error("dives[1].nosuch = 1").getErrorCode());
		// Both calls parse but fail with INVALID_INVOKE: filter lacks its block, and replace gets
		// one argument instead of two.
		assertEquals(ErrorCode.INVALID_INVOKE, error("dives.filter()").getErrorCode());
		assertEquals(ErrorCode.INVALID_INVOKE, error("dives[1].dive.replace(\"1\")").getErrorCode());
	}

	@Test
	public void ruleWithoutBooleanResultIsRejected() throws Exception {
		try {
			check("dives.length", LIST);
			fail();
		} catch (InvalidExpressionException ex) {
			// A numeric result came back where a Boolean was asked for.
			assertEquals(ErrorCode.UNEXPECTED_TYPE, ex.getErrorCode());
		}
	}
}
