/*
 * Validates one team's dive list for a junior mixed team event. checkDive runs once per dive: it
 * rejects synchronized dives that break the per-height rules, records which heights were covered
 * and which age band each individual diver falls into, and then applies the inherited FINA2013
 * checks. finish runs after all dives. It keeps any inherited failure, then requires every
 * coverage flag to be set, then requires the team to have both a male and a non-male participant
 * with known gender. Flags accumulate across calls and are never reset, so each dive list needs a
 * fresh instance.
 */
package raltavio.ruleset.fina2013;

import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Diver;
import raltavio.competition.Event;
import raltavio.competition.Height;
import raltavio.competition.Participant;
import raltavio.competition.Ruleset;
import raltavio.competition.fina.FINA2013;

public class JuniorMixedTeam2017DiveListValidator extends FINA2013.DiveValidator
{
    private final SeriesSpec ss;
    private final FINA2013Ruleset ruleset;
    private final Diver diver;
    private final Event event;

    /**
     * Height coverage flags, set by checkDive and read by finish.
     */
    private boolean haveSingle1m;
    private boolean haveSingle3m;
    private boolean haveSinglePlatform;
    private boolean haveSyncro1m;
    private boolean haveSyncro3m;
    
    /**
     * haveSingleA marks an individual dive by a diver aged 16 to 18, and haveSingleB one aged 14
     * or 15; other ages set neither.
     */
    private boolean haveSingleA;
    private boolean haveSingleB;
    
    public JuniorMixedTeam2017DiveListValidator(SeriesSpec ss, FINA2013Ruleset ruleset, Diver diver, Event event)
    {
        // The superclass receives the series' unlimited dive count and required group count; the
        // remaining limits are passed as null.
        super(0, ss.unlimitedDiveCount, ss.requiredGroupCount, null, null, null, null);
        this.diver = diver;
        this.ss = ss;
        this.ruleset = ruleset;
        this.event = event;
    }
    
    @Override
    protected int getRequiredUnlimitedGroupCount()
    {
        return ss.requiredGroupCount;
    }
    
    /**
     * A null key yields a result with no message text; otherwise the key is looked up in the
     * ruleset's string table.
     */
    private Ruleset.DiverCheckResult invalidDiveList(Ruleset.DiverCheckStatus status, int pos, String msgKey)
    {
        String msg = (msgKey == null) ? null : ruleset.getString(msgKey);
        return new Ruleset.DiverCheckResult(status, pos, msg);
    }
    
    /**
     * Same as the three-argument form, with the status fixed to INVALID_DIVELIST.
     */
    private Ruleset.DiverCheckResult invalidDiveList(int pos, String msgKey)
    {
        String msg = (msgKey == null) ? null : ruleset.getString(msgKey);
        return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, pos, msg);
    }
    
    private Ruleset.DiverCheckResult invalidDiveList(int pos)
    {
        return invalidDiveList(pos, null);
    }
    
    @Override
    public Ruleset.DiverCheckResult checkDive(Dive dive)
    {
        // Dive positions are zero-based but results report them one-based, so the dive at position
        // 2 is reported as 3.
        int pos = dive.getPosition() + 1;
        
        if (dive.isTeamSyncro()) {
            // Each flag is set before its rule is checked, so a rejected synchronized dive still
            // counts as coverage for its height. At 1 m, a synchronized dive must be twisting.
            if (dive.getHeight() == Height.HEIGHT_1) {
                haveSyncro1m = true;
                if (!dive.getDive().isTwisted()) {
                    return invalidDiveList(pos);
                }
            }
            else if (dive.getHeight() == Height.HEIGHT_3) {
                haveSyncro3m = true;
                DiveNumber.Group group = dive.getDive().getGroup();
                // At 3 m, only back or reverse group dives are accepted.
                if (group != DiveNumber.Group.BACK && group != DiveNumber.Group.REVERSE) {
                    return invalidDiveList(pos);
                }
            }
            else {
                // Synchronized dives from any height other than 1 m or 3 m are rejected with a
                // height-specific status.
                return invalidDiveList(Ruleset.DiverCheckStatus.INVALID_DIVELIST_WRONG_HEIGHT, pos, null);
            }
        }
        else {
            if (dive.getHeight() == Height.HEIGHT_1) {
                haveSingle1m = true;
            }
            else if (dive.getHeight() == Height.HEIGHT_3) {
                haveSingle3m = true;
            }
            else if (dive.getHeight() == Height.HEIGHT_5 || dive.getHeight() == Height.HEIGHT_7 || dive.getHeight() == Height.HEIGHT_10) {
                haveSinglePlatform = true;
            }
            
            // Only the first participant returned for this dive decides its age band.
            Participant[] participants = ruleset.getCompetitionContext().getParticipants(diver, dive, event);
            int age = ruleset.getAge(event, participants[0]);
            
            // For example, age 15 sets B, age 17 sets A, and ages 13 or 19 set neither.
            if (age == 14 || age == 15) {
                haveSingleB = true;
            }
            else if (age == 16 || age == 17 || age == 18) {
                haveSingleA = true;
            }
        }
        
        // Reached only when no rule above rejected the dive, so the inherited checks apply to
        // every dive not already refused.
        return super.checkDive(dive);
    }
    
    @Override
    public Ruleset.DiverCheckResult finish()
    {
        // Inherited failures take precedence over the coverage checks below.
        Ruleset.DiverCheckResult result = super.finish();
        if (!result.isOK()) {
            return result;
        }
        
        // List-level failures report position 0. They are checked in a fixed order, so only the
        // first missing item is reported.
        if (!haveSingle1m) {
            return invalidDiveList(0, "mixteam2017.no_1m");
        }
        if (!haveSingle3m) {
            return invalidDiveList(0, "mixteam2017.no_3m");
        }
        if (!haveSinglePlatform) {
            return invalidDiveList(0, "mixteam2017.no_platform");
        }
        if (!haveSyncro1m) {
            return invalidDiveList(0, "mixteam2017.no_syncro_1m");
        }
        if (!haveSyncro3m) {
            return invalidDiveList(0, "mixteam2017.no_syncro_3m");
        }
        if (!haveSingleA) {
            return invalidDiveList(Ruleset.DiverCheckStatus.INVALID_AGE, 0, "mixteam2017.no_age_a");
        }
        if (!haveSingleB) {
            return invalidDiveList(Ruleset.DiverCheckStatus.INVALID_AGE, 0, "mixteam2017.no_age_b");
        }
        
        boolean haveBoy = false;
        boolean haveGirl = false;
        
        // All of the team's participants are scanned, not only those on individual dives. A null
        // gender fails at once with no message, and any non-MALE gender counts as a girl.
        for (Participant p : ruleset.getCompetitionContext().getParticipants(diver)) {
            if (p.getGender() == null) {
                return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_GENDER);
            }
            else if (p.getGender() == Participant.Gender.MALE) {
                haveBoy = true;
            }
            else {
                haveGirl = true;
            }
        }
        
        // The girl check comes first, so a team failing both reports the missing girl.
        if (!haveGirl) {
            return invalidDiveList(Ruleset.DiverCheckStatus.INVALID_GENDER, 0, "team.no_girl");
        }
        if (!haveBoy) {
            return invalidDiveList(Ruleset.DiverCheckStatus.INVALID_GENDER, 0, "team.no_boy");
        }
        
        return result;
    }
}
