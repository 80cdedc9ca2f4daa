/*
 * Decides whether one diver's dive list fits a series, returning the first failing CheckResult or
 * OK. validateDiveList passes every dive, in order, to a count and order check, a height check and
 * a wrapped FINA2013 group check, and then calls each one's finish. After that it evaluates the
 * series' DCFL rule expressions against DCFLDive objects built by buildDCFLContext, and last it
 * checks participant ages and genders. The validators are created per call but keep state across
 * the dive loop, so finish is only meaningful after check has seen every dive.
 */
package raltavio.raltavio.userrules;

import raltavio.competition.DiveNumber;
import raltavio.competition.fina.FINA2013;
import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.DiveCtrl;
import raltavio.raltavio.DiveDescr;
import raltavio.raltavio.DiveHeight;
import raltavio.raltavio.DivePosition;
import raltavio.raltavio.SeriesBits;
import raltavio.raltavio.SeriesRules;
import raltavio.raltavio.SeriesRules.CheckResult;
import raltavio.raltavio.SeriesRules.DiverStatus;
import raltavio.raltavio.SeriesRules.DiverStatus2;
import raltavio.raltavio.compapi.DiveImpl;
import raltavio.raltavio.compapi.SyncroDiveImpl;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.SyncroDive;
import raltavio.util.dcfl.bind.DefaultGlobalObject;
import raltavio.util.dcfl.core.Expression;
import raltavio.util.dcfl.core.Interpreter;
import raltavio.util.dcfl.core.Parser;
import raltavio.util.dcfl.core.ProgramException;
import raltavio.util.dcfl.core.Tokenizer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DiveListValidator {

	private final CompetitionCtrl cc;
	private final Event event;
	private final Diver diver;
	private final Series series;
	private final int eventYear;

	public DiveListValidator(CompetitionCtrl cc, Event event, Diver diver, Series series) {
		this.cc = cc;
		this.event = event;
		this.diver = diver;
		this.series = series;
		// Without an event start time the calendar stays at the current time, so eventYear falls
		// back to the current year.
		Calendar cal = Calendar.getInstance();
		if (this.event.getStartTime() != null) cal.setTime(this.event.getStartTime());
		eventYear = cal.get(Calendar.YEAR);
	}

	/**
	 * Limited and unlimited counts split the series rounds; for example, 6 rounds with 2 limited
	 * dives gives 4 unlimited.
	 */
	protected int getLimitedDiveCount() {
		if (series.limitedDives != null) return series.limitedDives.dives.length;
		return 0;
	}

	protected int getUnlimitedDiveCount() {
		return series.rounds - getLimitedDiveCount();
	}

	/**
	 * A non-standard description is reparsed from the dive string. If it is still non-standard or
	 * invalid, a Details with all-default fields is returned. Group is 6 for armstand, 5 for any
	 * twist and otherwise the direction; for example, direction 2 with no twist or armstand gives
	 * group 2. dd is left for the caller to set.
	 */
	protected DCFLDive.Details newDCFLDiveDetails(String dive, DiveDescr dd) {
		if (!dd.isStandard()) dd = new DiveDescr(dive, false);

		DCFLDive.Details d = new DCFLDive.Details();
		if (dd.isStandard() && !dd.isInvalid()) {
			d.direction = dd.direction;
			d.position = Character.toString(DivePosition.valueOf(dd.position).symbol);
			d.somersaults = dd.somersaults;
			d.twists = dd.twists;
			d.armstand = dd.armstand;
			d.flying = dd.flying;
			if (d.armstand) d.group = 6;
			else if (d.twists > 0) d.group = 5;
			else d.group = d.direction;
			// For example, 3 somersaults without armstand gives true, and 2 somersaults with
			// armstand gives true.
			if (d.armstand) d.head = d.somersaults % 2 == 0;
			else d.head = d.somersaults % 2 == 1;
		}
		return d;
	}

	protected DCFLDive newDCFLDive(Dive dive) {
		DCFLDive d = new DCFLDive();
		// index is one-based for rule authors.
		d.index = dive.getNumber() + 1;
		d.dive = cc.getDiveCtrl().getDiveString(event, dive);
		d.height = dive.getDiveHeight().height;
		d.dd = dive.getDd();
		// Swaps the low and high four-bit halves into a decimal number: raw 0x23 (35) gives 3*10+2
		// = 32.
		d.dd = (d.dd & 0xF) * 10 + (d.dd >> 4);

		d.details = newDCFLDiveDetails(d.dive, dive.getDiveDescr());
		// In synchronised events each diver's Details gets its own dd from dd1 and dd2, converted
		// the same way as above.
		if (event.isSyncro()) {
			d.syncro = true;
			d.diver2 = 1;
			d.dive2 = cc.getDiveCtrl().getSyncroDiveString(event, dive);
			SyncroDive sdive = cc.getDiveCtrl().getSyncroDive(dive);
			d.height2 = sdive.getDiveHeight().height;
			d.details2 = newDCFLDiveDetails(d.dive2, sdive.getDiveDescr());
			d.details.dd = sdive.getDd1();
			d.details.dd = (d.details.dd & 0xF) * 10 + (d.details.dd >> 4);
			d.details2.dd = sdive.getDd2();
			d.details2.dd = (d.details2.dd & 0xF) * 10 + (d.details2.dd >> 4);
		} else {
			d.details.dd = d.dd;
			// A team synchro dive sets diver to -1 and records both participants; any other team
			// dive sets diver and diver1 to the first participant.
			if (event.isTeamEvent()) {
				if (dive.isTeamSyncro()) {
					d.diver = -1;
					d.diver1 = dive.getPtcpn1();
					d.diver2 = dive.getPtcpn2();
					d.syncro = true;
				} else {
					d.diver = d.diver1 = dive.getPtcpn1();
				}
			}
		}

		// Gender is filled only for a participant that has one, and age only when the birth year
		// is positive; otherwise age stays 0. The second entry is read only when the array is
		// longer than one.
		Participant[] ptcpns = cc.getDiverCtrl().getParticipants(diver, dive, event);
		if (ptcpns[0] != null && ptcpns[0].getGender() != null) {
			d.diver1Gender = ptcpns[0].getGender().name();
			if (ptcpns[0].getYearOfBirth() > 0) {
				d.diver1Age = getAge(ptcpns[0]);
			}
		}
		if (ptcpns.length > 1 && ptcpns[1] != null && ptcpns[1].getGender() != null) {
			d.diver2Gender = ptcpns[1].getGender().name();
			if (ptcpns[1].getYearOfBirth() > 0) {
				d.diver2Age = getAge(ptcpns[1]);
			}
		}
		return d;
	}

	protected Interpreter buildDCFLContext() {

		// Stops at the first empty dive, so rules see only the leading contiguous dives; 11 is
		// just the initial capacity.
		List<DCFLDive> dives = new ArrayList<DCFLDive>(11);
		for (Dive dive : cc.getDiverCtrl().getDives(diver)) {
			if (dive.isEmpty()) break;
			dives.add(newDCFLDive(dive));
		}

		// Rules refer to the list by the name "dives", typed as a DCFLDive array.
		Interpreter i = new Interpreter(DefaultGlobalObject.INSTANCE);
		i.defineType("dives", DCFLDive[].class);
		i.define("dives", dives);
		return i;
	}

	public SeriesRules.CheckResult validateDiveList() {
		List<DiveValidator> validators = new ArrayList<DiveValidator>();
		// Order matters because the first failing validator's result is returned; the basic count
		// check runs before the height and group checks.
		validators.add(new BasicValidator(cc.getEventCtrl().getRounds(event)));
		validators.add(new HeightValidator());
		validators.add(new DiveValidatorWrapper(new GroupValidator()));

		DiveCtrl dc = cc.getDiveCtrl();
		for (Dive dive : cc.getDiverCtrl().getDives(diver)) {
			for (DiveValidator v : validators) {
				// Empty dives are passed as well, so BasicValidator can detect gaps. The partner
				// dive is passed only for synchronised events.
				SeriesRules.CheckResult cr = v.check(dive, event.isSyncro() ? dc.getSyncroDive(dive) : null);
				if (cr != null) return cr;
			}
		}
		for (DiveValidator v : validators) {
			SeriesRules.CheckResult cr = v.finish();
			if (cr != null) return cr;
		}

		if (series.diveListRules != null && !series.diveListRules.isEmpty()) {
			Interpreter dcfl = buildDCFLContext();
			for (Series.DiveListRule rule : series.diveListRules) {
				boolean rv;
				try {
					Expression expr = rule.parsedExpr;
					// The parsed and optimised expression is cached on the rule object itself, so
					// later validations reuse it without reparsing.
					if (expr == null) rule.parsedExpr = expr = dcfl.optimize(new Parser(
						new Tokenizer(new StringReader(rule.expression))).parse());
					// The expression must evaluate to a Boolean. Rules run in list order, and the
					// first false one yields INVALID_DIVELIST carrying the rule's description.
					rv = (Boolean) dcfl.evaluate(Boolean.class, expr, null);
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				} catch (ProgramException ex) {
					// Rethrown unchecked, with the expression text prepended so the failing rule
					// can be identified.
					throw new RuntimeException(rule.expression + "\n" + ex.getMessage());
				}
				if (!rv) return new SeriesRules.CheckResult(SeriesRules.DiverStatus.INVALID_DIVELIST, null, 0,
					rule.description);
			}
		}

		// age and gender checks (return sooner if age check fails)
		if (!checkAge()) return new SeriesRules.CheckResult(SeriesRules.DiverStatus.ILLEGAL_AGE);
		if (!checkGender()) return new SeriesRules.CheckResult(SeriesRules.DiverStatus.INVALID_GENDER);
		return new SeriesRules.CheckResult(SeriesRules.DiverStatus.OK);
	}

	protected boolean checkAge() {
		// With no age bounds, or no event start time, every diver passes.
		if (series.minAge == null && series.maxAge == null) return true;
		if (event.getStartTime() == null) return true;

		for (Participant ptcpn : cc.getDiverCtrl().getParticipants(diver)) {
			if (!checkAge(ptcpn)) return false;
		}
		return true;
	}

	protected int getAge(Participant p) {
		// Age is whole years from the birth year to the event year; for example, event year Y and
		// birth year Y-14 give 14. It returns -1 when unknown, which checkAge accepts.
		if (p != null && p.getYearOfBirth() >= 1) return eventYear - p.getYearOfBirth();
		return -1;
	}

	protected boolean checkAge(Participant p) {
		int age = getAge(p);
		if (age < 0) return true; // be lenient
		// Both bounds are inclusive: with minAge 12 and maxAge 14, ages 12 to 14 pass.
		if (series.minAge != null && age < series.minAge.intValue()) return false;
		if (series.maxAge != null && age > series.maxAge.intValue()) return false;
		return true;
	}

	protected boolean checkGender() {
		boolean needMale = false, needFemale = false;
		// Series bit 1 requires a male participant and bit 2 a female one; both may be required at
		// once.
		if (SeriesBits.isSeries(series.id, 1)) needMale = true;
		if (SeriesBits.isSeries(series.id, 2)) needFemale = true;
		if (!needMale && !needFemale) return true;

		boolean haveMale = false, haveFemale = false;
		// Participants whose gender is neither MALE nor FEMALE are ignored.
		for (Participant p : cc.getDiverCtrl().getParticipants(diver)) {
			raltavio.competition.Participant.Gender pg = p.getGender();
			if (pg == raltavio.competition.Participant.Gender.MALE) haveMale = true;
			else if (pg == raltavio.competition.Participant.Gender.FEMALE) haveFemale = true;
		}
		if (!haveMale && !haveFemale) return true; // be lenient
		if (needMale && !haveMale) return false;
		if (needFemale && !haveFemale) return false;
		return true;
	}

	/**
	 * check returns null to accept a dive or a result to stop validation; finish is called once
	 * after every dive has been checked.
	 */
	public interface DiveValidator {
		CheckResult check(Dive dive, SyncroDive dive2);
		CheckResult finish();
	}

	/**
	 * Adapts a ruleset validator: it skips empty dives, wraps the dive as a SyncroDiveImpl when a
	 * partner dive is given, and turns valid results into null.
	 */
	private static class DiveValidatorWrapper implements DiveValidator {

		private final raltavio.competition.AbstractRuleset.DiveValidator v;

		DiveValidatorWrapper(raltavio.competition.AbstractRuleset.DiveValidator v) {
			this.v = v;
		}

		public CheckResult check(Dive dive, SyncroDive dive2) {
			if (dive.isEmpty()) return null;
			DiveImpl d;
			if (dive2 != null) d = new SyncroDiveImpl(dive, dive2);
			else d = new DiveImpl(dive);
			CheckResult result = CheckResult.valueOf(v.checkDive(d));
			if (result.isValid()) return null;
			return result;
		}

		public CheckResult finish() {
			CheckResult result = CheckResult.valueOf(v.finish());
			if (result.isValid()) return null;
			return result;
		}
	}

	/**
	 * Counts non-empty dives. Once an empty dive is seen, any later filled dive fails. A dive and
	 * its partner must both be empty, or both filled and valid.
	 */
	private static class BasicValidator implements DiveValidator {

		private final int expectedCount;
		private int count;
		private boolean eol;

		BasicValidator(int count) {
			expectedCount = count;
		}

		public CheckResult check(Dive dive, SyncroDive dive2) {
			if (dive.isEmpty()) {
				if (dive2 != null && !dive2.isEmpty())
					return new CheckResult(DiverStatus.INVALID_DIVELIST, null, dive.getNumber() + 1, null);
				else eol = true;
				return null;
			}  else {
				if (dive2 != null && dive2.isEmpty())
					return new CheckResult(DiverStatus.INVALID_DIVELIST, null, dive.getNumber() + 1, null);
				// Reported with getNumber() itself rather than getNumber()+1.
				if (eol) return new CheckResult(DiverStatus.INVALID_DIVELIST, null, dive.getNumber(), null);
				if (!dive.isValid() || (dive2 != null && !dive2.isValid()))
					return new CheckResult(DiverStatus.INVALID_DIVELIST, null, dive.getNumber() + 1, null);
			}
			count++;
			// For example, with 6 expected, the seventh filled dive fails with TOO_MANY_DIVES.
			if (count > expectedCount) return new CheckResult(
				DiverStatus.INVALID_DIVELIST, DiverStatus2.TOO_MANY_DIVES, dive.getNumber() + 1, null);
			return null;
		}

		public CheckResult finish() {
			// The reported position is expectedCount.
			if (count < expectedCount) return new CheckResult(
				DiverStatus.INVALID_DIVELIST, DiverStatus2.TOO_FEW_DIVES, expectedCount, null);
			return null;
		}
	}

	private class GroupValidator extends FINA2013.DiveValidator {

		private final raltavio.competition.Height minHeight;

		/**
		 * Configures the FINA2013 checks from the series; required groups default to 0 when unset.
		 */
		GroupValidator() {
			super(getLimitedDiveCount(), getUnlimitedDiveCount(),
				(series.requiredGroups != null) ? series.requiredGroups.intValue() : 0,
				series.getDDLimit(), series.getHeight(), null, null);
			if (series.minHeight != null)
				minHeight = DiveHeight.parse(series.minHeight).apiType;
			else minHeight = null;
		}

		protected int getAvailableGroupCount() {
			// Seven groups are counted as available.
			return 7;
		}

		protected int getRequiredLimitedGroupCount() {
			return (series.requiredLimitedGroups != null) ? series.requiredLimitedGroups.intValue() : 0;
		}

		protected int getRequiredUnlimitedGroupCount() {
			return (series.requiredUnlimitedGroups != null) ? series.requiredUnlimitedGroups.intValue() : 0;
		}

		/**
		 * A ruleset-specific number takes its group from the first digit of the series dive's
		 * string, minus one. An unknown dive gives -1, and a non-digit first character gives 6,
		 * because NumberFormatException is an IllegalArgumentException.
		 */
		protected int getDiveGroup(DiveNumber dn) {
			if (dn.isRulesetSpecific()) {
				Series.Dive dive = series.findDive(dn);
				if (dive == null) return -1;
				try {
					return DiveNumber.Group.valueOf(Integer.parseInt(dive.dive.substring(0, 1))).digit - 1;
				} catch (IllegalArgumentException ex) {
					return 6;
				}
			}
			return super.getDiveGroup(dn);
		}

		protected DiveNumber getCanonicalDive(DiveNumber dn) {
			// A ruleset-specific number is replaced by its parsed standard number when valid.
			// Duplicate mode 1 returns here, skipping the superclass canonicalisation.
			if (dn.isRulesetSpecific()) {
				Series.Dive dive = series.findDive(dn);
				if (dive == null) return dn;
				DiveDescr dd = new DiveDescr(dive.dive, false);
				if (dd.isInvalid()) return dn;
				dn = dd.toDiveNumber();
			}
			if (series.getDupDiveMode() == 1) return dn;
			return super.getCanonicalDive(dn);
		}

		protected boolean diveSeen(DiveNumber dn) {
			// Duplicate mode 2 reports every dive as unseen, bypassing the superclass duplicate
			// tracking.
			if (series.getDupDiveMode() == 2) return false;
			return super.diveSeen(dn);
		}

		protected boolean isPlatform(raltavio.competition.Height h) {
			if (super.isPlatform(h)) return true;
			// With a minHeight set, a height counts as platform unless minHeight is lower than it.
			if (minHeight != null) {
				if (minHeight.isLowerThan(h)) return false;
				return true;
			}
			return false;
		}
	}

	private class HeightValidator implements DiveValidator {

		private final DiveHeight min, max;

		HeightValidator() {
			if (series.minHeight != null) min = DiveHeight.parse(series.minHeight);
			else min = null;
			if (series.maxHeight != null) max = DiveHeight.parse(series.maxHeight);
			else max = null;
		}

		/**
		 * A partner dive must share the dive's height. Series bit 256 allows only HEIGHT_1 and bit
		 * 512 only HEIGHT_3, and both are ignored when bit 1024 is set. The min and max bounds are
		 * inclusive.
		 */
		public CheckResult check(Dive dive, SyncroDive dive2) {
			if (dive.isEmpty()) return null;
			if (dive2 != null && dive.getDHeight() != dive2.getDHeight())
				return new CheckResult(DiverStatus.INVALID_DIVELIST, DiverStatus2.INVALID_HEIGHT, dive.getNumber() + 1, null);
			DiveHeight h = dive.getDiveHeight();
			if (!SeriesBits.isSeries(series.id, 1024)) {
				if (SeriesBits.isSeries(series.id, 256)) {
					if (h != DiveHeight.HEIGHT_1)
						return new CheckResult(DiverStatus.INVALID_DIVELIST, DiverStatus2.INVALID_HEIGHT, dive.getNumber() + 1, null);
				} else if (SeriesBits.isSeries(series.id, 512)) {
					if (h != DiveHeight.HEIGHT_3)
						return new CheckResult(DiverStatus.INVALID_DIVELIST, DiverStatus2.INVALID_HEIGHT, dive.getNumber() + 1, null);
				}
			}
			if (max != null && h.isHigher(max))
				return new CheckResult(DiverStatus.INVALID_DIVELIST, DiverStatus2.INVALID_HEIGHT, dive.getNumber() + 1, null);
			if (min != null && min.isHigher(h))
				return new CheckResult(DiverStatus.INVALID_DIVELIST, DiverStatus2.INVALID_HEIGHT, dive.getNumber() + 1, null);
			return null;
		}

		/**
		 * Heights are fully checked per dive, so nothing remains at the end.
		 */
		public CheckResult finish() {
			return null;
		}
	}
}
