package raltavio.ruleset.fina2013;

import raltavio.competition.CompetitionContext;
import raltavio.competition.Dive;
import raltavio.competition.Diver;
import raltavio.competition.Height;
import raltavio.competition.Ruleset;
import raltavio.competition.fina.FINA2013;

/**
 * Validates a team dive list.  Specifically, it ensures:
 *
 * <ul>
 *  <li>No team synchro dives</li>
 *  <li>Only divers 0 and 1, and the dive at each odd position is by the other diver than the one before</li>
 *  <li>At least one 3m and one platform dive for each diver</li>
 *  <li>Same number of dives for each diver</li>
 *  <li>Exactly one dive with assigned DD 2.0 per diver</li>
 * </ul>
 */

public class TeamDiveListValidator extends FINA2013.DiveValidator
{

    /**
     * Counters accumulate across checkDive calls and are never reset, so one instance checks
     * exactly one dive list; finish() reads them.
     */
    private int diverACount;
    private int diverA3Count;
    private int diverAPlatformCount;

    private int diverBCount;
    private int diverB3Count;
    private int diverBPlatformCount;

    private int diverADD20Count;
    private int diverBDD20Count;
        
    /**
     * Diver of the last dive that got past the alternation check; starts at 0.
     */
    private int prevDiveDiver;
    private final CompetitionContext cc;
    private final Diver diver;
    
    /** 
     * Constructor for TeamDiveListValidator.
     * @param diveCount the total number of dives
     * @param requiredGroupsCount the number of distinct groups required
     * @param cc the competition context
     * @param diver the team whose dive list is checked
     */
    public TeamDiveListValidator(final int diveCount,
        final int requiredGroupsCount, CompetitionContext cc, Diver diver)
    {
        super(0, diveCount, requiredGroupsCount, null, null, null, null);
        this.cc = cc;
        this.diver = diver;
    }
  
    protected int getRequiredUnlimitedGroupCount()
    {
        return 0;
    }

    protected boolean checkHeight(final Dive dive)
    {
        // 1m dives are not allowed
        Height h = dive.getHeight();
        if (h == Height.HEIGHT_1) return false;
        return true;
    }
    
    /**
     * Rules are checked in this order; the first breach returns with the dive's zero-based
     * position plus one, e.g. position 4 is reported as 5.
     */
    @Override
    public Ruleset.DiverCheckResult checkDive(final Dive dive)
    {
        if (dive.isTeamSyncro())
        {
            return new Ruleset.DiverCheckResult(
                Ruleset.DiverCheckStatus.INVALID_DIVELIST, dive.getPosition() + 1, null);
        }

        Height h = dive.getHeight();
        if (dive.getDiver() == 0) 
        {
            diverACount += 1;
            if (h == Height.HEIGHT_3) 
            {
                diverA3Count += 1;
            }
            else 
            {
                // Every height other than 3m counts as platform here.
                diverAPlatformCount += 1;
            }
        }
        else if (dive.getDiver() == 1)
        {
            diverBCount += 1;
            if (h == Height.HEIGHT_3) 
            {
                diverB3Count += 1;
            }
            else 
            {
                diverBPlatformCount += 1;
            }
        }
        else
        {
            return new Ruleset.DiverCheckResult(
                Ruleset.DiverCheckStatus.INVALID_DIVELIST, dive.getPosition() + 1, null);
        }
        // Only odd positions are checked: position 3 must differ from the diver at position 2,
        // while position 2 may repeat the diver at position 1.
        if ((dive.getPosition() & 1) == 1 && prevDiveDiver == dive.getDiver())
        {
            return new Ruleset.DiverCheckResult(
                Ruleset.DiverCheckStatus.INVALID_DIVELIST, dive.getPosition() + 1, null);
        }
        // The DD 2.0 flag is a team property keyed by 100 plus the position, e.g. position 3 reads
        // property 103.
        boolean dd20 = (Boolean)cc.getPropertyValue(diver, 100 + dive.getPosition());
        if (dd20)
        {
            if (dive.getDiver() == 0)
            {
                diverADD20Count += 1;
            }
            else
            {
                diverBDD20Count += 1;
            }
        }
        // Recorded only after the alternation check passes, and before the base checks run.
        prevDiveDiver = dive.getDiver();
        return super.checkDive(dive);
    }
  
    @Override
    public Ruleset.DiverCheckResult finish() 
    {
        // Team rules apply only when the base checks pass; their results carry no dive position,
        // and the first rule that fails decides.
        Ruleset.DiverCheckResult result = super.finish();
        if (result.isOK())
        {
            if (diverACount != diverBCount)
            {
                result = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST);
            }
            else if (diverA3Count == 0)
            {
                result = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST);
            }                
            else if (diverAPlatformCount == 0)
            {
                result = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST);
            }
            else if (diverB3Count == 0)
            {
                result = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST);
            }                
            else if (diverBPlatformCount == 0)
            {
                result = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST);
            }
            else if (diverADD20Count != 1)
            {
                result = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST);
            }
            else if (diverBDD20Count != 1)
            {
                result = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST);
            }

        }
        return result;
    }
  
}
