/*
 * Implements ruleset operations for any FINA version through the FINA object passed in at
 * construction, rather than through static calls. DD for syncro dives is computed per diver and
 * then combined. Effective awards, sums and judge checks are forwarded to the same version object.
 * Subclasses can make the three-judge summing rule depend on an event property by overriding
 * getSumAllThreeJudgesProp.
 */
package raltavio.competition.fina;

import raltavio.competition.AbstractRuleset;
import raltavio.competition.Award;
import raltavio.competition.DD;
import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Event;
import raltavio.competition.Height;
import raltavio.competition.Result;
import raltavio.competition.SyncroDive;

public abstract class AbstractFINARuleset extends AbstractRuleset {

    /**
     * Set once by the constructor. Every calculation dereferences it, so it must not be null.
     */
    protected final FINA finaVersion;

    public AbstractFINARuleset(FINA finaVersion) {
        this.finaVersion = finaVersion;
    }

    protected boolean isFINAVersion(int version) {
        return finaVersion.getVersion() == version;
    }

    /**
     * The event is not used. Both Dive-based overloads pass through here.
     */
    public DD calculateDD(Event event, DiveNumber dive, Height height) {
        return finaVersion.calculateDD(dive, height);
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
            return new DD[] { finaVersion.combineSynchroDD(dd1, dd2), dd1, dd2 };
        }
    }

    /**
     * The id of the competition property that holds the sum-all-three-judges choice. Null means no
     * such property, and sums then use true.
     */
    protected Integer getSumAllThreeJudgesProp() {
        return null;
    }

    @Override
    public Result[] calculateResult(Event event, Dive dive) {
        boolean sumAllThreeJudges;
        // Syncro events always pass true. Otherwise the property value is unboxed, so it must be a
        // non-null Boolean or a NullPointerException follows.
        if (event.isSyncro() || getSumAllThreeJudgesProp() == null) {
            sumAllThreeJudges = true;
        } else {
            sumAllThreeJudges = (Boolean)getCompetitionContext().getPropertyValue(
                    event, getSumAllThreeJudgesProp());
        }
        Result sum = finaVersion.calculateSum(event,
                calculateEffectiveAwards(event, dive), getCompetitionContext().getJudgeCountA(event),
                sumAllThreeJudges);
        // Raw sum first, then the sum multiplied by the DD stored on the dive.
        return new Result[] { sum, sum.multiply(dive.getDD()) };
    }

    @Override
    public Award[] calculateEffectiveAwards(Event event, Dive dive) {
        return finaVersion.calculateEffectiveAwards(event, dive);
    }

    @Override
    public boolean checkJudges(Event event) {
        boolean panelled = getCompetitionContext().isPanelled(event);
        // Judge count B matters only when the event is panelled; otherwise 0 is sent.
        return finaVersion.checkJudges(event, panelled, 
                getCompetitionContext().getJudgeCountA(event),
                panelled ? getCompetitionContext().getJudgeCountB(event) : 0);
    }

}
