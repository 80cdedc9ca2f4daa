/*
 * Presents a participant to DCEL scripts, with name and gender copied at construction and birth
 * date and team computed on demand.
 */
package raltavio.raltavio.dcel;

import raltavio.competition.Participant.Gender;
import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.Team;

/**
 * Wrapper for a participant.
 */
public class DCELPtcpn
{
    private final CompetitionCtrl cc;
    final Participant p;

    public final String Name;
    /** 'M', 'F' or 0 if unknown */
    public final Integer Gender;

    DCELPtcpn(CompetitionCtrl cc, Participant p) {
        this.cc = cc;
        this.p = p;
        Name = p.getName();
        Gender g = p.getGender();
        // The gender is the character code of the first letter of the enum constant's name, or 0
        // when no gender is set.
        this.Gender = g == null ? 0 : (int) g.name().charAt(0);
    }

    public DCELDate getBirthDate() {
        // GregorianCalendar counts months from 0, so month m becomes m - 1, and a month of 0 or
        // less becomes January; the day is always the first.
        return new DCELDate(new java.util.GregorianCalendar(p.getYearOfBirth(),
            Math.max(p.getBirthMonth() - 1, 0), 1));
    }

    public DCELTeam Team() {
        Team t = cc.getParticipantCtrl().getTeam(p);
        // Null when the controller finds no team for the participant.
        return t == null ? null : new DCELTeam(cc, t);
    }

    public Boolean Equals(Object other) {
        if (other instanceof DCELPtcpn) {
            return p.getPk().equals(((DCELPtcpn) other).p.getPk());
        }
        return false;
    }
}
