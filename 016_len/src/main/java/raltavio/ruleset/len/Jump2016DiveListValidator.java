/*
 * Checks the dive list of a jump-only series, where each dive in the list has its own fixed
 * requirements. The base FINA2013 validator is set up with no limited dives and no DD limit.
 * checkDive applies the per-position rules first and hands the dive to the base check only if they
 * all pass. finish adds an age-group mix rule, but only after the base result is OK. Both steps
 * read the series spec, the owning LENRuleset and the diver and event held in the fields.
 */
package raltavio.ruleset.len;

import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Diver;
import raltavio.competition.Event;
import raltavio.competition.Height;
import raltavio.competition.Participant;
import raltavio.competition.Ruleset;
import raltavio.competition.fina.FINA2013;

/**
 * Dive list validator for diving series with jumps only.
 */
public class Jump2016DiveListValidator extends FINA2013.DiveValidator {
    private final SeriesSpec ss;

    private final LENRuleset ruleset;

    private final Diver diver;

    private final Event event;

    public Jump2016DiveListValidator(SeriesSpec ss,
        LENRuleset ruleset, Diver diver, Event event)
    {
        // The arguments are: zero limited dives, the spec's unlimited count, zero required groups,
        // and null for the DD limit, series height and max height.
        super(0, ss.unlimitedDiveCount,
            0, null, null, null, null);
        this.diver = diver;
        this.ss = ss;

        this.ruleset = ruleset;
        this.event = event;
    }

    /**
     * Supplies the spec's required group count in place of the 0 passed to the base constructor.
     */
    protected int getRequiredUnlimitedGroupCount() {
        return ss.requiredGroupCount;
    }

    /**
     * Positions are 0-based. The first two dives must be from 1 m, the next two from 3 m, and the
     * fifth from 5, 7 or 10 m. Any later position fails, so a dive at position 5 returns false
     * whatever its height.
     */
    protected boolean checkHeight(Dive dive) {
        switch (dive.getPosition()) {
            case 0:
            case 1:
                return dive.getHeight() == Height.HEIGHT_1;
            case 2:
            case 3:
                return dive.getHeight() == Height.HEIGHT_3;
            case 4:
                return dive.getHeight() == Height.HEIGHT_5
                    || dive.getHeight() == Height.HEIGHT_7
                    || dive.getHeight() == Height.HEIGHT_10;
            default:
                return false;
        }
    }

    /**
     * Wraps an INVALID_DIVELIST status with the 1-based position; a null key gives a null message
     * instead of a lookup.
     */
    private Ruleset.DiverCheckResult invalidDiveList(int pos, String msgKey) {
        String msg = msgKey == null ? null : ruleset.getString(msgKey);
        return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST,
            pos, msg);
    }

    private Ruleset.DiverCheckResult invalidDiveList(int pos) {
        return invalidDiveList(pos, null);
    }

    @Override
    public Ruleset.DiverCheckResult checkDive(Dive dive) {
        // Converts to 1-based numbering, so the first and third dives of the list must be team
        // synchro and all others must not.
        int pos = dive.getPosition() + 1;
        boolean needSyncro = (pos == 1) || (pos == 3);
        // A mismatch in either direction fails, with a message chosen by which side was expected.
        if (dive.isTeamSyncro() != needSyncro) {
            if (needSyncro) {
                return invalidDiveList(pos, "jump2016.check.syncro");
            } else {
                return invalidDiveList(pos, "jump2016.check.no_syncro");
            }
        }
        if (needSyncro) {
            // Only the first two participants are compared. Equal genders fail, including two null
            // genders, so each synchro pair must be mixed.
            Participant[] ptcpns =
                ruleset.getCompetitionContext().getParticipants(diver, dive, event);
            if (ptcpns[0].getGender() == ptcpns[1].getGender()) {
                return invalidDiveList(pos, "jump2016.check.mix");
            }
        }

        // The first dive must be a twisting dive; the third dive must go in the back or reverse
        // direction.
        if (pos == 1 && !dive.getDive().isTwisted()) {
            return invalidDiveList(pos, "jump2016.check.group");
        }
        if (pos == 3) {
            DiveNumber.Direction direction = dive.getDive().getDirection();
            if (direction != DiveNumber.Direction.BACK &&
                direction != DiveNumber.Direction.REVERSE)
            {
                return invalidDiveList(pos, "jump2016.check.group");
            }
        }
        // Any rule failure above returns early and skips the base checks.
        return super.checkDive(dive);
    }

    @Override
    public Ruleset.DiverCheckResult finish() {
        // The age scan runs only when the base result is OK, so an earlier failure is returned
        // unchanged.
        Ruleset.DiverCheckResult result = super.finish();
        if (result.isOK()) {
            boolean haveA = false, haveB = false;
            for (Participant p: ruleset.getCompetitionContext().getParticipants(diver)) {
                int age = ruleset.getAge(event, p);
                // Ages 14–15 count as group B and 16–18 as group A; other ages count for neither.
                // For example, ages 15 and 17 pass, but 15 and 19 give INVALID_AGE.
                if (age == 14 || age == 15) {
                    haveB = true;
                } else if (age == 16 || age == 17 || age == 18) {
                    haveA = true;
                }
                // A null gender ends the scan at once with INVALID_GENDER, before the age-group
                // requirement is judged.
                if (p.getGender() == null) {
                    return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_GENDER);
                }
            }
            if (!(haveA && haveB)) {
                return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_AGE,
                    0, ruleset.getString("jump2016.check.agegroup"));
            }
        }
        return result;
    }

}
