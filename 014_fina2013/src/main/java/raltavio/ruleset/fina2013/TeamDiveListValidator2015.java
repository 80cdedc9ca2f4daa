package raltavio.ruleset.fina2013;

import raltavio.competition.CompetitionContext;
import raltavio.competition.Dive;
import raltavio.competition.Diver;
import raltavio.competition.Participant;
import raltavio.competition.Ruleset;
import raltavio.competition.fina.FINA2015;

/**
 * Validates a team dive list using the 2015 team rules, and additionally
 * requires the team to have at least one male and one female participant,
 * each with a known gender.
 */

public class TeamDiveListValidator2015 extends FINA2015.TeamDiveValidator
{

    private final CompetitionContext cc;
    private final Diver diver;
    private final FINA2013Ruleset ruleset;
    
    /** 
     * Constructor for TeamDiveListValidator2015.
     * @param diveCount the total number of dives
     * @param requiredGroupsCount the number of distinct groups required
     * @param cc the competition context
     * @param diver the team whose dive list is checked
     * @param ruleset the ruleset providing the messages
     */
    public TeamDiveListValidator2015(final int diveCount,
        final int requiredGroupsCount, CompetitionContext cc, Diver diver,
            FINA2013Ruleset ruleset)
    {
        super(diveCount, requiredGroupsCount);
        this.cc = cc;
        this.diver = diver;
        this.ruleset = ruleset;
    }
  
    /**
     * Same flag scheme as the 2013 team validator: property 100 plus the position, e.g. position 2
     * reads property 102.
     */
    protected boolean isAssignedDD20(final Dive dive)
    {
        return (Boolean)cc.getPropertyValue(diver, 100 + dive.getPosition());
    }
    
    /**
     * A null msgKey yields a result with no message instead of a lookup.
     */
    private Ruleset.DiverCheckResult invalidDiveList(Ruleset.DiverCheckStatus status, int pos, String msgKey)
    {
        String msg = msgKey == null? null : ruleset.getString(msgKey);
        return new Ruleset.DiverCheckResult(status, pos, msg);
    }
    
    private Ruleset.DiverCheckResult invalidDiveList(int pos, String msgKey)
    {
        String msg = msgKey == null? null : ruleset.getString(msgKey);
        return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, pos, msg);
    }
    
    private Ruleset.DiverCheckResult invalidDiveList(int pos)
    {
        return invalidDiveList(pos, null);
    }
    
    @Override
    public Ruleset.DiverCheckResult finish() 
    {
        // Gender is checked only once the dive list itself passes.
        Ruleset.DiverCheckResult result = super.finish();
        if (!result.isOK())
        {
            return result;
        }
        
        boolean haveMale = false, haveFemale = false;
        for (Participant p : cc.getParticipants(diver) )
        {
            // A single participant without a gender fails the whole team at once.
            if (p.getGender() == null)
            {
                return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_GENDER);
            }
            if (p.getGender() == Participant.Gender.MALE)
            {
                haveMale = true;
            }
            else
            {
                // Any non-null gender other than MALE counts as female.
                haveFemale = true;
            }
        }

        // Female is tested first, so a team with no participants reports no_female; position 0
        // marks a team-level result rather than a dive.
        if (!haveFemale)
        {
            return invalidDiveList(Ruleset.DiverCheckStatus.INVALID_GENDER, 0, "team.no_female");
        }
        if (!haveMale)
        {
            return invalidDiveList(Ruleset.DiverCheckStatus.INVALID_GENDER, 0, "team.no_male");
        }
        
        return result;
    }
  
}
