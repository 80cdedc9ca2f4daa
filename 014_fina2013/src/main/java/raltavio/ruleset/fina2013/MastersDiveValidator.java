/*
 * Checks individual masters dive lists. It passes the series' unlimited dive count, height and
 * maximum height to the FINA2013 validator and requires no minimum group count. Two switches from
 * the series spec are added: limit10 restricts 10 m dives, and allowSameDive makes
 * getCanonicalDive return each dive number unchanged instead of the inherited canonical form.
 */
package raltavio.ruleset.fina2013;

import raltavio.competition.DD;
import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Height;
import raltavio.competition.Ruleset;
import raltavio.competition.fina.FINA2013;

public class MastersDiveValidator extends FINA2013.DiveValidator
{
    /**
     * Upper bound on the degree of difficulty of a 10 m dive when limit10 applies.
     */
    private static final DD DD_20 = new DD(2, 0);
    
    private final boolean limit10;
    private final boolean allowSameDive;
    
    public MastersDiveValidator(SeriesSpec ss)
    {
        super(0, ss.unlimitedDiveCount, 0, null, ss.series.getHeight(), null, ss.maxHeight);
        limit10 = ss.limit10;
        allowSameDive = ss.allowSameDive;
    }

    @Override
    protected int getRequiredUnlimitedGroupCount()
    {
        return 0;
    }
    
    @Override
    public Ruleset.DiverCheckResult checkDive(Dive dive)
    {
        if (limit10 && dive.getHeight() == Height.HEIGHT_10) {
            boolean headFirst;
            
            if (dive.getDive().isArmstand()) {
                // The parity rule flips for armstand dives: an even somersault count counts as
                // head-first for armstand dives, an odd one for all others. For example, a
                // non-armstand dive with 3 is rejected.
                headFirst = ((dive.getDive().getSomersaults() % 2) == 0);
            }
            else {
                headFirst = ((dive.getDive().getSomersaults() % 2) == 1);
            }
            
            if (headFirst) {
                return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, dive.getPosition() + 1, null);
            }
            
            // Rejected only when the dive's DD exceeds DD_20; an equal DD passes.
            if (DD_20.compareTo(dive.getDD()) < 0) {
                return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, dive.getPosition() + 1, null);
            }
        }
        
        // Only dives that pass the 10 m limits reach the inherited checks.
        return super.checkDive(dive);
    }

    @Override
    protected DiveNumber getCanonicalDive(DiveNumber dn)
    {
        if (allowSameDive) {
            return dn;
        }
        else {
            return super.getCanonicalDive(dn);
        }
    }
}
