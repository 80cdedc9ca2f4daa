package raltavio.competition;

import raltavio.competition.fina.FINA2013;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Checks and defaults shared by the rulesets. */
public abstract class AbstractRuleset implements Ruleset {

	/** Checks a dive list one dive at a time. */
	public interface DiveValidator {
		/** @return null if the dive is fine */
		DiverCheckResult checkDive(Dive dive);
		/** @return the result for the whole list, after all dives were checked */
		DiverCheckResult finish();
	}

	/**
	 * Subclasses supply the context. The shared checks below read dives and participants only
	 * through it.
	 */
	protected abstract CompetitionContext getCompetitionContext();

	/**
	 * Checks the dives of a list: empty dives may only end the list, invalid dives and a wrong
	 * number of dives are refused, then each dive and the whole list go through the validator.
	 */
	public static DiverCheckResult checkDiveList(Dive[] dives, int requiredCount, DiveValidator validator) {
		boolean emptySeen = false;
		int count = 0;
		// Filled dives must form a prefix: a filled dive after an empty one refuses the list. So
		// the counted dives are exactly dives[0] to dives[count - 1], which the validator loop
		// relies on.
		for (Dive dive : dives) {
			if (dive.isEmpty()) {
				emptySeen = true;
				continue;
			} else if (dive.isInvalid()) {
				return new DiverCheckResult(DiverCheckStatus.INVALID_DIVELIST, dive.getPosition() + 1, null);
			} else if (emptySeen) {
				return new DiverCheckResult(DiverCheckStatus.INVALID_DIVELIST, dive.getPosition(), null);
			}
			count++;
		}
		// Too many dives is reported on the first dive past the limit, e.g. 6 required gives dive
		// 7. Too few refers to the whole list (0).
		if (count > requiredCount) {
			return new DiverCheckResult(DiverCheckStatus.INVALID_DIVELIST_TOO_MANY_DIVES, requiredCount + 1, null);
		} else if (count < requiredCount) {
			return new DiverCheckResult(DiverCheckStatus.INVALID_DIVELIST_TOO_FEW_DIVES, 0, null);
		}
		// Runs only when the count is right, so the validator sees exactly requiredCount dives in
		// order. The first non-null answer stops the check and finish is skipped.
		for (int i = 0; i < count; ++i) {
			DiverCheckResult rv = validator.checkDive(dives[i]);
			if (rv != null) {
				return rv;
			}
		}
		return validator.finish();
	}

	/** @return true if a dive from the height fits the series height and the maximum height */
	public static boolean checkDiveHeight(Height height, Series.Height seriesHeight, Height maxHeight) {
		if (height == null)
			return false;
		// The maximum height is checked before the series height, so it still applies when the
		// series height is null.
		if (maxHeight != null && height.isHigherThan(maxHeight))
			return false;
		if (seriesHeight == null)
			return true;
		// One and three meter series take only their own height. Every other series height accepts
		// 5, 7.5 and 10 m.
		switch (seriesHeight) {
		case ONE_METER:
			return height == Height.HEIGHT_1;
		case THREE_METERS:
			return height == Height.HEIGHT_3;
		default:
			return height == Height.HEIGHT_5 || height == Height.HEIGHT_7 || height == Height.HEIGHT_10;
		}
	}

	/** @return award x 3 x DD, zero without an award or DD */
	public static Result awardToResult(Award award, DD dd) {
		if (award == null || dd == null)
			return Result.ZERO;
		// A single award is scaled to three: 7.5 gives 22.50, and with DD 2.0 the result is 45.00.
		AwardSum sum = new AwardSum();
		sum.add(award);
		return sum.toResult(true).multiply(dd);
	}

	/** @return the smallest award that takes "from" to "to" with a dive of the DD, null if above 10 */
	public static Award difference(Result to, Result from, DD nextDD) {
		if (nextDD == null)
			return null;
		// Tries 0.0, 0.5 up to 10.0 (halves 0 to 20) and returns the first that reaches "to", so
		// it is the smallest. "from" and "to" must not be null.
		for (int halves = 0; halves <= 20; halves++) {
			Award award = new Award(halves >> 1, (halves & 1) * 5);
			if (from.add(awardToResult(award, nextDD)).compareTo(to) >= 0)
				return award;
		}
		return null;
	}

	/** @return the age of the participant in the year of the event */
	public int getAge(Event event, Participant p) {
		// Without a start date the current year is used. Age is a difference of years; the
		// birthday is ignored.
		Date start = event.getStartDate();
		Calendar calendar = Calendar.getInstance();
		if (start != null)
			calendar.setTime(start);
		return calendar.get(Calendar.YEAR) - p.getBirthYear();
	}

	/** @return false if a participant of known age is outside the series' age limits */
	protected boolean isAgeValid(Event event, Diver diver) {
		Integer min = (Integer) getSeriesProperty(event.getSeries(), event, SeriesProperty.MIN_AGE);
		Integer max = (Integer) getSeriesProperty(event.getSeries(), event, SeriesProperty.MAX_AGE);
		for (Participant p : getCompetitionContext().getParticipants(diver)) {
			// An unknown birth year (0) is never refused. A limit that is null, 0 or less counts
			// as no limit.
			if (p.getBirthYear() == 0)
				continue;
			int age = getAge(event, p);
			if ((min != null && min > 0 && age < min) || (max != null && max > 0 && age > max))
				return false;
		}
		return true;
	}

	/** @return false if a participant's known gender does not fit the series */
	protected boolean isGenderValid(Event event, Diver diver) {
		Series.Gender gender = event.getSeries().getGender();
		List<Participant> ptcpns = getCompetitionContext().getParticipants(diver);
		// An unknown gender (null) never fails this check.
		for (Participant p : ptcpns) {
			if ((gender == Series.Gender.MEN && p.getGender() == Participant.Gender.FEMALE)
					|| (gender == Series.Gender.WOMEN && p.getGender() == Participant.Gender.MALE))
				return false;
		}
		if (gender == Series.Gender.MIXED && ptcpns.size() == 2 && ptcpns.get(0).getGender() != null)
			return ptcpns.get(0).getGender() != ptcpns.get(1).getGender() || ptcpns.get(1).getGender() == null;
		return true;
	}

	/** Checks the diver's dive list of count dives with the validator, then age and gender. */
	protected DiverCheckResult checkDiver(Event event, Diver diver, int count, DiveValidator validator) {
		// Age and gender are checked only when the list is valid, so a dive list error is reported
		// first.
		DiverCheckResult rv = checkDiveList(getCompetitionContext().getDives(event, diver), count, validator);
		if (rv.isOK() && !isAgeValid(event, diver))
			rv = new DiverCheckResult(DiverCheckStatus.INVALID_AGE);
		if (rv.isOK() && !isGenderValid(event, diver))
			rv = new DiverCheckResult(DiverCheckStatus.INVALID_GENDER);
		return rv;
	}

	@Override
	public String getSeriesName(Series series) {
		return getCompetitionContext().standardSeriesToString(series);
	}

	@Override
	public String getCompetitionSystemName(Series series) {
		// System 0 has a single phase, so it gets a system name here and no phase name below.
		if (series.getSystemId() == 0)
			return getCompetitionContext().getString(CompetitionContext.StockString.SERIES_SYSTEM_ONE_PHASE);
		return null;
	}

	@Override
	public String getCompetitionPhaseName(Series series) {
		if (series.getSystemId() == 0)
			return null;
		if (series.getPhaseId() == 0)
			return getCompetitionContext().getString(CompetitionContext.StockString.SERIES_PHASE_PRELIMINARY);
		// Phase 65535 is shown as the final. Other phase ids of a multi-phase system get no name
		// here.
		if (series.getPhaseId() == 65535)
			return getCompetitionContext().getString(CompetitionContext.StockString.SERIES_PHASE_FINAL);
		return null;
	}

	@Override
	public int getCompetitionPhaseGroupId(Series series) {
		return 0;
	}

	@Override
	public String getCompetitionPhaseGroupName(Series series, int groupId) {
		return null;
	}

	@Override
	public Object getEventPropertyValue(Event event, int pid) {
		return null;
	}

	@Override
	public void eventPropertyValueChanged(Event event, int pid) {
	}

	@Override
	public List<Property> getDiverProperties(Event event, Diver diver) {
		return Collections.emptyList();
	}

	@Override
	public Object getDiverPropertyValue(Event event, Diver diver, int pid) {
		return null;
	}

	@Override
	public void diverPropertyValueChanged(Event event, Diver diver, int pid) {
	}

	@Override
	public DiveNumber parseDive(Event event, String dive) {
		return getCompetitionContext().parseStandardDive(dive);
	}

	@Override
	public String diveToString(Event event, Dive dive) {
		return getCompetitionContext().standardDiveToString(dive.getDive());
	}

	@Override
	public String diveToString(Event event, SyncroDive dive) {
		return getCompetitionContext().standardDiveToString(dive.getDive2());
	}

	@Override
	public String diveToText(Event event, Dive dive) {
		return getCompetitionContext().standardDiveToText(dive.getDive());
	}

	@Override
	public String diveToText(Event event, SyncroDive dive) {
		return getCompetitionContext().standardDiveToText(dive.getDive2());
	}

	@Override
	public List<PresetDive> getPresetDives(Event event) {
		return null;
	}

	@Override
	public Result[] calculateSyncroResults(Event event, Dive dive) {
		CompetitionContext cc = getCompetitionContext();
		// Without a DD no synchro points are calculated.
		if (dive.getDD() == null)
			return null;
		return FINA2013.calculateSynchroResults(event, cc.getEffectiveAwards(event, dive), cc.getJudgeCountA(event),
				dive.getDD());
	}

	@Override
	public Award calculateRequiredAward(Event event, Diver to, Diver from, Dive next) {
		// Both divers' results must be set; a dive without a DD gives null.
		return difference(to.getResult(), from.getResult(), next.getDD());
	}

	@Override
	public Result analyseAwardResult(Event event, Award award, DD dd) {
		return awardToResult(award, dd);
	}

	@Override
	public Result analyseAwardTechResult(Event event, Award award, DD dd) {
		return awardToResult(award, dd);
	}

	@Override
	public Result analyseAwardSyncroResult(Event event, Award award, DD dd) {
		return awardToResult(award, dd);
	}

	@Override
	public DiverCheckResult checkAlternativeDiveList(Event event, Diver diver, int diveListId) {
		return DiverCheckResult.OK;
	}

	@Override
	public String getResultClass(Event event, Diver diver) {
		return null;
	}

	@Override
	public int[] getAlternativeDiveListIdentifiers(Event event) {
		return null;
	}

	@Override
	public String getAlternativeDiveListName(Event event, int diveListId) {
		return null;
	}

	@Override
	public int getAlternativeDiveListIdOfPhase(Series series, int phaseId) {
		return 0;
	}

	@Override
	public Event[] startNextPhase(Event event) {
		return null;
	}
}
