/*
 * Fixes the generic FINA ruleset to the 2013 rule version.
 */
package raltavio.competition.fina;

public abstract class AbstractFINA2013Ruleset extends AbstractFINARuleset {

    public AbstractFINA2013Ruleset() {
        super(FINA.Factory.getInstance(2013));
    }

}
