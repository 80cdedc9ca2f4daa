/*
 * Computes team scores by calling the ruleset script's GetTeamScores function with the competition
 * and converting each returned object into a TeamScore. The stub's Language is set to the
 * competition's locale before the call.
 */
package raltavio.raltavio.dcel;

import dcel.DCELString;
import dcel.Function;
import dcel.InvalidProgramException;
import dcel.Variables;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.InvalidRulesetException;
import raltavio.raltavio.TeamScoreRules;

import java.util.ArrayList;
import java.util.List;

/**
 * Team scores by a DCEL script: <code>GetTeamScores[competition]</code>
 * returns an array of objects {Team (a team or a participant), Score, Type}.
 */
public class DCELTeamScores implements TeamScoreRules
{
    private final DCELRulesetStub stub;
    private final CompetitionCtrl cc;

    DCELTeamScores(DCELRulesetStub stub, CompetitionCtrl cc) {
        this.stub = stub;
        this.cc = cc;
    }

    @Override
    public List<TeamScore> getTeamScores() {
        String name = stub.getRulesetName();
        try {
            // The function is looked up in driverObject, so the stub must have been created with
            // its driver kept.
            Function f = stub.driverObject.get("GetTeamScores", Function.class);
            // Must precede invoke so the script sees the competition's language.
            stub.setCurrentLocale(cc.getLocale());
            Object[] scores = (Object[]) stub.driverProgram.invoke(f, new DCELCompetition(cc));
            List<TeamScore> rv = new ArrayList<>(scores.length);
            for (Object o : scores) {
                Variables score = (Variables) o;
                Object team = score.get("Team");
                Integer points = score.get("Score", Integer.class);
                Object type = score.getValue("Type");
                // Type may be absent, which gives a null type string.
                String typeStr = type == null ? null : DCELString.toJavaString(type);
                // A Team entry may be a participant wrapper; anything else is treated as a team,
                // and a value of another kind raises ClassCastException.
                if (team instanceof DCELPtcpn) {
                    rv.add(new TeamScore(((DCELPtcpn) team).p, points, typeStr));
                } else {
                    rv.add(new TeamScore(((DCELTeam) team).t, points, typeStr));
                }
            }
            return rv;
        } catch (InvalidProgramException | IllegalArgumentException | ClassCastException ex) {
            // Script errors and results of the wrong shape, such as a return value that is not an
            // array, are reported as an invalid ruleset naming the function.
            throw new InvalidRulesetException(name + ": GetTeamScores: " + ex.getMessage());
        }
    }
}
