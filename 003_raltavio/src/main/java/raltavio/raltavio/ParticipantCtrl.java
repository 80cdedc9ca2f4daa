package raltavio.raltavio;

import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.ParticipantMetadata;
import raltavio.raltavio.data.Team;
import raltavio.raltavio.fileio.DCFile.Block;
import raltavio.raltavio.fileio.RaltavioFileOutput;
import raltavio.platform.persistence.EntityManager;
import raltavio.platform.persistence.Query;
import raltavio.ui.event.PtcpnsChangedEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Provides competition controller functions related to Participant entities.
 */
public class ParticipantCtrl {
    /**
     * All four queries are built once in the constructor and rebound with the participant key on
     * every call.
     */
    private final CompetitionCtrl cc;
    private final EntityManager em;
    /**
     * There is one query per participant slot of a Diver (ptcpn1Pk to ptcpn4Pk), since a
     * participant may fill any of the four slots.
     */
    private final Query diver1Query;
    private final Query diver2Query;
    private final Query diver3Query;
    private final Query diver4Query;

    ParticipantCtrl(CompetitionCtrl cc) {
        this.cc = cc;

        em = cc.getEntityManager();

        diver1Query = em.createQuery("SELECT d FROM Diver d WHERE d.ptcpn1Pk = :pk");
        diver2Query = em.createQuery("SELECT d FROM Diver d WHERE d.ptcpn2Pk = :pk");
        diver3Query = em.createQuery("SELECT d FROM Diver d WHERE d.ptcpn3Pk = :pk");
        diver4Query = em.createQuery("SELECT d FROM Diver d WHERE d.ptcpn4Pk = :pk");
    }

    /**
     * Returns a participant.
     * @param pk    primary key
     * @return      participant object
     */
    public Participant getParticipant(int pk) {
        return em.find(Participant.class, pk);
    }

    /**
     * Returns a participant team.
     * @param ptcpn      participant
     * @return           team (null if no team defined)
     */
    public Team getTeam(Participant ptcpn) {
        if (ptcpn.getTeamPk() == null) {
            return null;
        }
        return em.find(Team.class, ptcpn.getTeamPk());
    }

    /**
     * Returns a participant's secondary team.
     * @param ptcpn      participant
     * @return           team (null if no team defined)
     */
    public Team getTeam2(Participant ptcpn) {
        if (ptcpn.getTeam2Pk() == null) {
            return null;
        }
        return em.find(Team.class, ptcpn.getTeam2Pk());
    }

    /**
     * Returns a list of diver objects of a participant
     * @param ptcpn    participant
     * @return         list of diver objects
     */
    public List<Diver> getDivers(Participant ptcpn) {
        // Results are concatenated in slot order, slot 1 first. A diver naming this participant in
        // two slots appears once per matching slot.
        diver1Query.setParameter("pk", ptcpn.getPk());
        List<Diver> rv1 = diver1Query.getResultList(Diver.class);
        diver2Query.setParameter("pk", ptcpn.getPk());
        List<Diver> rv2 = diver2Query.getResultList(Diver.class);
        diver3Query.setParameter("pk", ptcpn.getPk());
        List<Diver> rv3 = diver3Query.getResultList(Diver.class);
        diver4Query.setParameter("pk", ptcpn.getPk());
        List<Diver> rv4 = diver4Query.getResultList(Diver.class);

        ArrayList<Diver> rv = new ArrayList<>(rv1.size() + rv2.size() + rv3.size() + rv4.size());
        rv.addAll(rv1);
        rv.addAll(rv2);
        rv.addAll(rv3);
        rv.addAll(rv4);
        return rv;
    }

    /**
     * Returns a list of event objects that a participant has entries to.
     * @param ptcpn    participant
     * @return         list of event objects
     */
    public List<Event> getEvents(Participant ptcpn) {
        // This adds one event per diver from getDivers, so an event appears more than once if
        // several of the participant's divers belong to it.
        ArrayList<Event> rv = new ArrayList<>();
        for (Diver diver: getDivers(ptcpn)) {
            rv.add(em.find(Event.class, diver.getEventPk()));
        }
        return rv;
    }

    /**
     * Checks whether a participant has an entry to a given event.
     * @param ptcpn      participant
     * @param event      event
     * @return           true if participant has an entry to the event, false otherwise
     */
    public boolean isInEvent(Participant ptcpn, Event event) {
        return cc.dc.getDiver(event, ptcpn) != null;
    }

    /**
     * Returns participant's name and team (if any) as a single String.
     * The returned String is build using the current name format.
     * @param ptcpn  participant
     * @return       participant name
     */
    public String getNameWithTeam(Participant ptcpn) {
        return getNameWithTeam(ptcpn, cc.getNameFormat());
    }

    /**
     * Returns participant's name and team (if any) as a single String.
     * Format of the full name is specified as a parameter.
     * @param ptcpn    participant
     * @param nameFmt  full name format
     * @return         full name
     */
    public String getNameWithTeam(Participant ptcpn, NameFormat nameFmt) {
        String teamName;

        // Only the primary team is shown. The secondary team is never part of this string.
        if (ptcpn.getTeamPk() != null) {
            Team team = em.find(Team.class, ptcpn.getTeamPk());
            if (team != null) {
                teamName = cc.tc.getName(team, 0, true);
            } else {
                teamName = null;
            }
        } else {
            teamName = null;
        }
        String name = ptcpn.getName(nameFmt);

        if (teamName != null) {
            return name + ", " + teamName;
        } else {
            return name;
        }
    }

    /**
     * Returns team name and nationality as a single String.
     * @param ptcpn    participant
     * @param team     number of team (0 or 1)
     * @return         team name
     */
    public String getTeamNameWithNationality(Participant ptcpn, int team) {
        Integer tpk;
        if (team == 0) {
            // Primary team
            tpk = ptcpn.getTeamPk();
        } else {
            tpk = ptcpn.getTeam2Pk();
        }

        // Both null and 0 mean no team, because setTeam and setTeam2 clear a team by writing 0.
        if (tpk != null && tpk != 0) {
            Team t = em.find(Team.class, tpk);
            if (t != null) {
                return cc.tc.getNameWithNationality(t);
            }
        }
        return null;
    }

    /**
     * Returns participant's team name, substrung to the given length.
     * @param ptcpn       participant
     * @param team        team number (0 or 1)
     * @param maxLength   maximum length of the returned name
     * @return            participant team name
     */
    public String getTeamName(Participant ptcpn, int team, int maxLength, boolean preferShort) {
        Integer tpk;

        // Any value other than 0 selects the secondary team.
        if (team == 0) {
            // Primary team
            tpk = ptcpn.getTeamPk();
        } else {
            tpk = ptcpn.getTeam2Pk();
        }

        if (tpk != null && tpk != 0) {
            Team t = em.find(Team.class, tpk);
            if (t != null) {
                return cc.tc.getName(t, maxLength, preferShort);
            }
        }

        return null;
    }

    /**
     * Returns participant's team name, substrung to the given length.
     * @param ptcpn       participant
     * @param maxLength   maximum length of the returned name
     * @return            participant team name
     */
    public String getTeamName(Participant ptcpn, int maxLength, boolean preferShort) {
        return getTeamName(ptcpn, 0, maxLength, preferShort);
    }

    public void save(Participant ptcpn, RaltavioFileOutput out)
        throws IOException
    {
        // The closing endBlock at the end of this method matches this startEntity. The metadata
        // blocks are nested inside it.
        out.startEntity(Block.PARTICIPANT, ptcpn.getPk());

        out.writeString(Block.PTCPN_LAST_NAME, ptcpn.getLastName());
        out.writeString(Block.PTCPN_FIRST_NAME, ptcpn.getFirstName());
        out.writeString(Block.PTCPN_LICENSE, ptcpn.getLicense());
        out.writeString(Block.PTCPN_COMMENT, ptcpn.getComment());
        // The flag is written as a bare block only when true, so its absence means false.
        if (ptcpn.getOkToCompete()) {
            out.writeBlock(Block.PTCPN_OK_TO_COMPETE);
        }
        out.writeInt(Block.PTCPN_TEAM, ptcpn.getTeamPk());
        out.writeInt(Block.PTCPN_TEAM2, ptcpn.getTeam2Pk());
        // Zero birth year or month is left out of the file.
        out.writeNonZeroInt(Block.PTCPN_BIRTH_YEAR, ptcpn.getYearOfBirth());
        out.writeNonZeroInt(Block.PTCPN_BIRTH_MONTH, ptcpn.getBirthMonth());
        out.writeString(Block.UID, ptcpn.getUid());
        if (ptcpn.getGender() != null) {
            // Gender is stored as the first letter of the enum name only. The XML export writes
            // the full name.
            out.writeString(Block.PTCPN_GENDER, ptcpn.getGender().name().substring(0, 1));
        }

        Query q = em.createQuery("SELECT m FROM ParticipantMetadata m WHERE m.ptcpnPk = :pk");
        q.setParameter("pk", ptcpn.getPk());
        List<ParticipantMetadata> mds = q.getResultList(ParticipantMetadata.class);
        for (ParticipantMetadata md: mds) {
            out.startBlock(Block.PTCPN_METADATA);
            out.writeString(Block.PTCPN_METADATA_NAME, md.getName());
            out.writeString(Block.PTCPN_METADATA_VALUE, md.getValue());
            out.endBlock();
        }

        out.endBlock();
    }

    /**
     * Stores a participant object into the database.
     * @param ptcpn participant details
     * @return participant object as Participant
     */
    public Participant store(Participant ptcpn) {
        ptcpn = em.store(ptcpn);
        // Change and data events are raised only when the store returned an entity.
        if (ptcpn != null) {
            cc.addEntityChange(ptcpn);
            cc.addCompetitionDataEvent(new PtcpnsChangedEvent(cc.getCompetition()));
        }
        return ptcpn;
    }

    public Participant setTeam(Participant p,  Team t)
    {
        // The competition lock is taken before the row locks. The locked, reloaded copy is what
        // gets changed and returned, not the argument.
        cc.lock();

        p = em.lock(Participant.class, p.getPk());
        if (p == null) {
            return null;
        }

        if (t != null) {
            t = em.lock(Team.class, t.getPk());
        }

        // A null team clears the primary team to 0.
        if (t == null) {
            p.setTeamPk(0);
        } else {
            // The assignment is silently refused, with no update or events, when the team is the
            // secondary team or is related to it.
            if (p.getTeam2Pk() != null) {
                if (t.getPk().equals(p.getTeam2Pk())) {
                    return p;
                }
                if (t.isRelatedTo(getTeam2(p))) {
                    return p;
                }
            }
            p.setTeamPk(t.getPk());
        }
        em.update(p);
        cc.addEntityChange(p);
        cc.addCompetitionDataEvent(new PtcpnsChangedEvent(cc.getCompetition()));

        return p;
    }

    public Participant setTeam2(Participant p,  Team t)
    {
        // This mirrors setTeam with the primary and secondary roles swapped.
        cc.lock();

        p = em.lock(Participant.class, p.getPk());
        if (p == null) {
            return null;
        }

        if (t != null) {
            t = em.lock(Team.class, t.getPk());
        }

        // A null team clears the secondary team to 0.
        if (t == null) {
            p.setTeam2Pk(0);
        } else {
            // The assignment is refused without update or events when the team is the primary team
            // or is related to it.
            if (p.getTeamPk() != null) {
                if (t.getPk().equals(p.getTeamPk())) {
                    return p;
                }
                if (t.isRelatedTo(getTeam(p))) {
                    return p;
                }
            }
            p.setTeam2Pk(t.getPk());
        }
        em.update(p);
        cc.addEntityChange(p);
        cc.addCompetitionDataEvent(new PtcpnsChangedEvent(cc.getCompetition()));

        return p;
    }

    public void remove(Participant p) {
        cc.lock();
        p = em.lock(Participant.class, p.getPk());
        if (p == null) {
            return;
        }

        // Diver references are cleared and stored before the participant row is removed. Slots 1
        // and 2 are reset to 0, slots 3 and 4 to null.
        for (Diver diver: getDivers(p)) {
            if (p.getPk().equals(diver.getPtcpn1Pk())) {
                diver.setPtcpn1Pk(0);
            }
            if (p.getPk().equals(diver.getPtcpn2Pk())) {
                diver.setPtcpn2Pk(0);
            }

            if (p.getPk().equals(diver.getPtcpn3Pk())) {
                diver.setPtcpn3Pk(null);
            }
            if (p.getPk().equals(diver.getPtcpn4Pk())) {
                diver.setPtcpn4Pk(null);
            }

            diver = em.store(diver);
            if (diver != null) {
                cc.addEntityChange(diver);
            }
        }

        cc.addCompetitionDataEvent(new PtcpnsChangedEvent(cc.getCompetition()));

        em.remove(p);
        cc.addEntityDelete(p);
    }

    public Element export(Element parent, Participant ptcpn) {
        // The XML id is the key with a prefix, e.g. pk 12 gives "ptcpn12".
        Element elem = DivingXML.appendEntity(parent, "participant", "ptcpn" + ptcpn.getPk());
        if (ptcpn.getUid() != null) {
            elem.setAttribute("uid", ptcpn.getUid());
        }
        DivingXML.appendText(elem, "first-name", ptcpn.getFirstName());
        DivingXML.appendText(elem, "last-name", ptcpn.getLastName());
        DivingXML.appendIdRef(elem, "team", "team", ptcpn.getTeamPk());
        DivingXML.appendIdRef(elem, "secondary-team", "team", ptcpn.getTeam2Pk());

        // Zero birth year or month is omitted, as in save.
        if (ptcpn.getYearOfBirth() != 0) {
            DivingXML.appendInteger(elem, "birth-year", ptcpn.getYearOfBirth());
        }
        if (ptcpn.getBirthMonth() != 0) {
            DivingXML.appendInteger(elem, "birth-month", ptcpn.getBirthMonth());
        }

        if (ptcpn.getGender() != null) {
            DivingXML.appendText(elem, "gender", ptcpn.getGender().name());
        }
        return elem;
    }

    /**
     * Checks whether the participant is eligible to compete
     * in this competition.
     * @param p the participant
     * @return true if participant is eligible to compete
     */
    public boolean isOkToCompete(Participant p) {
        // The participant's own flag is checked first. After that only the primary team's flag
        // counts, and the secondary team is ignored.
        if (!p.getOkToCompete()) {
            return false;
        }
        if (p.getTeamPk() != null && p.getTeamPk() != 0) {
            Team t = em.find(Team.class, p.getTeamPk());
            return t.getOkToCompete();
        }

        return true;
    }

    /**
     * Returns the nationality team of the participant:
     * the primary team if it is a nationality, otherwise its parent.
     * @param p participant
     * @return nationality, or null if the participant has no team
     */
    public Team getNationality(Participant p) {
        // Only the primary team is consulted, and the parent is taken just one level up.
        Team team = getTeam(p);
        if (team == null) {
            return null;
        }
        if (team.isNationality()) {
            return team;
        } else {
            return cc.tc.getParent(team);
        }
    }

    /**
     * Returns the nationality team of the participant as String,
     * or null if there is none.
     */
    public String getNationalityName(Participant p) {
        Team n = getNationality(p);
        if (n != null) {
            return cc.tc.getName(n);
        }
        return null;
    }

    /**
     * Returns the short name of the participant's nationality team,
     * or null if there is none.
     */
    public String getNationalityShortName(Participant p) {
        Team n = getNationality(p);
        if (n != null) {
            return n.getShortName();
        }
        return null;
    }
}
