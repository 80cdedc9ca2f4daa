/*
 * Implements the ruleset for the 2009 FINA rules by handing DD, effective awards, sums and judge
 * checks to static FINA2009 helpers. Judge counts, panel status, dive lists and series properties
 * come from the competition context. A dive's result is its effective awards summed, then
 * multiplied by the DD stored on the dive. Subclasses supply the number of required dive groups
 * and may supply a maximum height, which feed only the dive-list checks.
 */
package raltavio.competition.fina;

import raltavio.competition.AbstractRuleset;
import raltavio.competition.Award;
import raltavio.competition.CompetitionContext;
import raltavio.competition.DD;
import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Diver;
import raltavio.competition.Event;
import raltavio.competition.Height;
import raltavio.competition.Result;
import raltavio.competition.Ruleset;
import raltavio.competition.SyncroDive;

public abstract class AbstractFINA2009Ruleset extends AbstractRuleset {

	/**
	 * The event argument is ignored here. Both Dive overloads route through this method, so
	 * overriding it changes DD for single and syncro dives alike.
	 */
	public DD calculateDD(Event event, DiveNumber dive, Height height) {
	    return FINA2009.calculateDD(dive, height);
	}

	@Override
	public DD calculateDD(Event event, Dive dive) {
	    return calculateDD(event, dive.getDive(), dive.getHeight());
	}

	@Override
	public DD[] calculateDD(Event event, SyncroDive dive) {
	    DD dd1 = calculateDD(event, dive.getDive(), dive.getHeight());
	    DD dd2 = calculateDD(event, dive.getDive2(), dive.getHeight2());
	    if (dd1 == null || dd2 == null) {
	        return new DD[] { null, dd1, dd2 };
	    } else if (dive.getPosition() <= 1) {
	        return new DD[] { new DD(2, 0), dd1, dd2 };
	    } else {
	        return new DD[] { FINA2009.combineSynchroDD(dd1, dd2), dd1, dd2 };
	    }
	}

	@Override
	public Result[] calculateResult(Event event, Dive dive) {
	    // The sum-all flag is always true here, unlike the configurable version, and the award
	    // count is judge count A.
	    Result sum = FINA2009.calculateSum(event,
	            calculateEffectiveAwards(event, dive), getCompetitionContext().getJudgeCountA(event), true);
	    // Index 0 is the raw award sum and index 1 is that sum times the DD already set on the
	    // dive. The DD is not recomputed here.
	    return new Result[] { sum, sum.multiply(dive.getDD()) };
	}

	@Override
	public Award[] calculateEffectiveAwards(Event event, Dive dive) {
	    return FINA2009.calculateEffectiveAwards(event, dive);
	}

	@Override
	public boolean checkJudges(Event event) {
	    boolean panelled = getCompetitionContext().isPanelled(event);
	    // Judge count B is read only for panelled events; otherwise 0 is passed.
	    return FINA2009.checkJudges(event, panelled, 
	            getCompetitionContext().getJudgeCountA(event),
	            panelled ? getCompetitionContext().getJudgeCountB(event) : 0);
	}

	/**
	 * Subclass hook giving how many dive groups a valid list must cover.
	 */
	protected abstract int finaGetNumberOfRequiredGroups(Event event);
	/**
	 * Null by default, meaning no maximum height is passed to the dive-list checks.
	 */
	protected Height finaGetMaxHeight(Event event) {
	    return null;
	}
	
	@Override
	public DiverCheckResult checkDiver(Event event, Diver diver) {
		CompetitionContext cc = getCompetitionContext();
		DiverCheckResult rv;
		if (event.isSyncro()) {
			// Syncro lists are checked against a single dive count, while individual lists use
			// separate limited and unlimited counts plus a DD limit. These casts require the
			// series properties to hold Integer and DD values.
			rv = FINA2009.checkSyncroDiveList(cc.getDives(event, diver),
					(Integer)cc.getSeriesProperty(event, Ruleset.SeriesProperty.NUMBER_OF_DIVES),
					finaGetNumberOfRequiredGroups(event),
					event.getSeries().getHeight(),
					finaGetMaxHeight(event));
		} else {
			rv = FINA2009.checkDiveList(cc.getDives(event, diver),
					(Integer)cc.getSeriesProperty(event, Ruleset.SeriesProperty.NUMBER_OF_LIMITED_DIVES),
					(Integer)cc.getSeriesProperty(event, Ruleset.SeriesProperty.NUMBER_OF_UNLIMITED_DIVES),
					finaGetNumberOfRequiredGroups(event),
					(DD)cc.getSeriesProperty(event, Ruleset.SeriesProperty.DD_LIMIT),
					event.getSeries().getHeight(),
					finaGetMaxHeight(event));
		}
		// The age check runs only after the dive list passes, so a dive-list failure is reported
		// in preference to INVALID_AGE.
		if (rv.isOK() && !isAgeValid(event, diver))
			rv = new DiverCheckResult(DiverCheckStatus.INVALID_AGE);
		return rv;
	}

	@Override
	public DiverCheckResult checkAlternativeDiveList(Event event, Diver diver, int diveListId) {
	    CompetitionContext cc = getCompetitionContext();
		if (event.isSyncro()) {
			return FINA2009.checkSyncroDiveList(cc.getDives(event, diver, diveListId),
					(Integer)cc.getSeriesProperty(event, Ruleset.SeriesProperty.NUMBER_OF_DIVES),
					finaGetNumberOfRequiredGroups(event),
					event.getSeries().getHeight(),
					finaGetMaxHeight(event));
		} else {
			return FINA2009.checkDiveList(cc.getDives(event, diver, diveListId),
					(Integer)cc.getSeriesProperty(event, Ruleset.SeriesProperty.NUMBER_OF_LIMITED_DIVES),
					(Integer)cc.getSeriesProperty(event, Ruleset.SeriesProperty.NUMBER_OF_UNLIMITED_DIVES),
					finaGetNumberOfRequiredGroups(event),
					(DD)cc.getSeriesProperty(event, Ruleset.SeriesProperty.DD_LIMIT),
					event.getSeries().getHeight(),
					finaGetMaxHeight(event));
		}
	}

}
