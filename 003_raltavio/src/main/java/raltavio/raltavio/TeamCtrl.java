/*
 * Reads and changes the teams of one competition through the controller's entity manager and its
 * participant, judge, diver, event and team managers. Nationality teams act as parents:
 * participant, judge, event and medal queries on a nationality by default also cover its direct
 * child teams. remove and setParent first call the controller's lock and then re-read the team
 * with a locked lookup, so they work on the stored row rather than the caller's copy. Their
 * changes, and those of store, are reported to the controller as entity changes or deletes plus
 * competition data events.
 */
package raltavio.raltavio;

import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.Team;
import raltavio.platform.persistence.EntityManager;
import raltavio.ui.event.JudgesChangedEvent;
import raltavio.ui.event.PtcpnsChangedEvent;
import raltavio.ui.event.TeamsChangedEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class TeamCtrl {

    private static final Logger LOG = Logger.getLogger(TeamCtrl.class.getName());
    
    /**
     * Owning competition controller, the source of the sub-managers used below.
     */
    private final CompetitionCtrl cc;
    /**
     * Taken once at construction, so every read and write here goes through the same entity
     * manager.
     */
    private final EntityManager em;
     
    TeamCtrl(final CompetitionCtrl cc) {
        this.cc = cc;
        this.em = cc.getEntityManager();
    }

    public List<Participant> getParticipants(final Team team) {
        return this.getParticipants(team, true);
    }

    /**
     * With childTeams set on a nationality team, returns its own participants followed by those of
     * each direct child team. The children are queried with childTeams false, so only one level
     * below the nationality is included. In every other case only what the participant manager
     * returns for this team comes back.
     */
    public List<Participant> getParticipants(
            final Team team, final boolean childTeams) {

        if (childTeams && team.isNationality()) {
            final List<Participant> rv = new ArrayList<Participant>();
            final Set<Integer> handledPks = new HashSet<Integer>();
            rv.addAll(this.cc.pm.getParticipants(team));
            for (final Team childTeam : this.getTeams(team)) {
                rv.addAll(this.getParticipants(childTeam, false));
            }
            return new ArrayList<Participant>(rv);
        } else {
            return this.cc.pm.getParticipants(team);
        }
    }

    public Team getTeam(final int pk) {
        return this.em.find(Team.class, pk);
    }

    public List<Event> getEvents(final Team team) {
        return this.getEvents(team, true);
    }

    /**
     * Events of all participants are keyed by event pk, so an event shared by several participants
     * appears once. The order follows the hash map and is not sorted.
     */
    public List<Event> getEvents(
            final Team team, final boolean childTeams) {
        
        final HashMap<Integer, Event> rv = 
                new HashMap<Integer, Event>();
        
        final ParticipantCtrl pc = this.cc.getParticipantCtrl();
        
        for (final Participant ptcpn : this.getParticipants(team, childTeams)) {
            for (final Event event : pc.getEvents(ptcpn)) {
                rv.put(event.getPk(), event);
            }
        }
        return new ArrayList<Event>(rv.values());
    }
    
    public List<Judge> getJudges(final Team team) {
        return this.getJudges(team, true);
    }

    /**
     * Same one-level expansion as getParticipants, applied to judges.
     */
    public List<Judge> getJudges(
            final Team team, final boolean childTeams) {
        
        if (childTeams && team.isNationality()) {
            final List<Judge> rv = new ArrayList<Judge>();
            final Set<Integer> handledPks = new HashSet<Integer>();
            rv.addAll(this.cc.jm.getJudges(team));
            for (final Team childTeam : this.getTeams(team)) {
                rv.addAll(this.getJudges(childTeam, false));
            }
            return new ArrayList<Judge>(rv);
        } else {
            return this.cc.jm.getJudges(team);
        }
    }
    
    /**
     * A null result from the entity manager records no change, fires no event and is returned as
     * is.
     */
    public Team store(Team team) {
        team = this.em.store(team);
        if (team != null) {
            this.cc.addEntityChange(team);
            this.cc.addCompetitionDataEvent(
                    new TeamsChangedEvent(this.cc.getCompetition()));
        }
        return team;
    }
    
    /**
     * Locks the competition and re-reads the team under a lock; if it no longer exists nothing is
     * done.
     */
    public void remove(Team team) {
        this.cc.lock();
        team = this.em.lock(Team.class, team.getPk());
        if (team == null) {
            return;
        }
        // A participant has two team references. Each one that points at this team is reset to 0,
        // and the participant is updated once even if both matched.
        boolean ptcpnChanged = false;
        for (final Participant p : this.getParticipants(team, false)) {
            boolean changed = false;
            if (p.getTeamPk().equals(team.getPk())) {
                changed = true;
                p.setTeamPk(0);
            }
            if (p.getTeam2Pk().equals(team.getPk())) {
                changed = true;
                p.setTeam2Pk(0);
            }
            if (changed) {
                ptcpnChanged = true;
                this.em.update(p);
                this.cc.addEntityChange(p);
            }
        }
        boolean judgeChanged = false;
        // The lookup includes child teams' judges, so only judges whose own team pk is this team
        // are reset.
        for (final Judge j : this.getJudges(team)) {
            if (j.getTeamPk().equals(team.getPk())) {
                judgeChanged = true;
                j.setTeamPk(0);
                this.em.update(j);
                this.cc.addEntityChange(j);
            }
        }
        // Child teams of a removed nationality become top-level teams.
        if (team.isNationality()) {
            for (final Team cteam : this.getTeams(team)) {
                cteam.setParentTeamPk(null);
                this.em.update(cteam);
                this.cc.addEntityChange(cteam);
            }
        }
        // Participant and judge events fire only when something was reset; the teams event fires
        // every time.
        if (ptcpnChanged) {
            this.cc.addCompetitionDataEvent(
                    new PtcpnsChangedEvent(this.cc.getCompetition()));
        }
        if (judgeChanged) {
            this.cc.addCompetitionDataEvent(
                    new JudgesChangedEvent(this.cc.getCompetition()));
        }
        this.cc.addCompetitionDataEvent(
                new TeamsChangedEvent(this.cc.getCompetition()));
        // The row is removed only after every reference to its pk has been cleared and recorded.
        this.em.remove(team);
        this.cc.addEntityDelete(team);
    }

    /**
     * The element id is "team" plus the pk, e.g. team42. The name comes from getName, so a
     * nationality exports its localized country name.
     */
    public Element export(final Element parent, final Team team) {
        final Element elem = DivingXML.appendEntity(
                parent, "team", "team" + team.getPk());
        if (team.getUid() != null) {
            elem.setAttribute("uid", team.getUid());
        }
        DivingXML.appendText(elem, "name", this.getName(team));
        DivingXML.appendText(elem, "short-name", team.getShortName());
        return elem;
    }
    
    public TeamMedals countMedals(final Team team) {
        return this.countMedals(team, null);
    }

    /**
     * A null filterEvent counts all events. Otherwise only divers in that event are counted.
     */
    public TeamMedals countMedals(final Team team, final Event filterEvent) {
        final TeamMedals m = new TeamMedals(team);
        
        // Caches isDone per event pk, so each event is checked at most once.
        final Map<Integer, Boolean> doneEvents = new HashMap<Integer, Boolean>();
        
        final Set<Integer> countedDivers = new HashSet<Integer>();
        
        for (final Participant ptcpn : this.getParticipants(team, true)) {
            for (final Diver diver : this.cc.pc.getDivers(ptcpn)) {
                // A diver reached through several participants counts once.
                if (!countedDivers.add(diver.getPk())) {
                    continue;
                }
                final Event event = this.cc.dc.getEvent(diver);
                // Events with a non-zero cup type count only in their final phase.
                if (filterEvent != null 
                        && !filterEvent.getPk().equals(event.getPk())) {
                    continue;
                } 
                else if (event.getCupType() != 0 &&
                        event.getPhase() != EventFormat.PHASE_FINAL) { 
                    continue;
                }
                Boolean done = doneEvents.get(event.getPk());
                if (done == null) {
                    doneEvents.put(
                            event.getPk(), done = this.cc.ec.isDone(event));
                }
                if (!done) {
                    continue;
                }
               
                // Ranks 1 to 3 become gold, silver and bronze; any other rank adds nothing.
                switch (diver.getRank()) {
                case 1:
                    m.gold++;
                    break;
                case 2:
                    m.silver++;
                    break;
                case 3:
                    m.bronze++;
                    break;
                }
            }
        }
        return m;
    }

    /**
     * Matches names ignoring case. With no match, it creates a team with the next TEAM sequence
     * value as pk, this competition's pk, okToCompete set and the given name, then persists it.
     */
    public Team findTeamByLegacyName(final String name) {
        for (final Team t : this.cc.getTeams()) {
            if (name.equalsIgnoreCase(t.getName())) {
                return t;
            }
        }
        final Team t = new Team();
        t.setPk(this.em.nextSequence("TEAM"));
        t.setCompPk(this.cc.getPk());
        t.setOkToCompete(true);
        t.setName(name);
        this.em.persist(t);
        return t;
    }
    
    public List<Team> getTeams(final Team team) {
        return this.cc.tm.getTeamsOfTeam(team.getPk());
    }
    
    /**
     * A nationality team is returned unchanged, and a parent that is not a nationality leaves the
     * team as it was. A null parent, or one gone when re-read under lock, clears the parent pk.
     */
    public Team setParent(Team team, Team parent) {
        this.cc.lock();
        team = this.em.lock(Team.class, team.getPk());
        if (team == null) {
            return null;
        }
        if (team.isNationality()) {
            return team;
        }
        if (parent != null) {
            parent = this.em.lock(Team.class, parent.getPk());
            if (parent == null || parent.isNationality()) {
                if (parent == null) {
                    team.setParentTeamPk(null);
                } else {
                    team.setParentTeamPk(parent.getPk());
                }
                this.em.update(team);
                this.cc.addEntityChange(team);
                this.cc.addCompetitionDataEvent(
                        new TeamsChangedEvent(this.cc.getCompetition()));
                return team;
            } else {
                return team;
            }
        }
        team.setParentTeamPk(null);
        this.em.update(team);
        this.cc.addEntityChange(team);
        this.cc.addCompetitionDataEvent(
                new TeamsChangedEvent(this.cc.getCompetition()));
        return team;
    }
    
    /**
     * maxLength 0 means no limit. A too long or null full name is replaced by a non-empty short
     * name, and the result is then cut to maxLength. Example: "Riverside Diving Club" with no
     * short name and maxLength 10 gives "Riverside "; with short name "RDC" it gives "RDC".
     */
    public String getName(
            final Team team, final int maxLength, final boolean preferShort) {
        
        String n;
        if (preferShort 
                && team.getShortName() != null && !team.getShortName().isEmpty()) {
            n = team.getShortName();
        } else {
            final String fn = this.getName(team);
            if (fn == null || (maxLength != 0 && fn.length() > maxLength)) {
                if (team.getShortName() != null 
                        && !team.getShortName().isEmpty()) {
                    n = team.getShortName();
                } else {
                    n = fn;
                }
            } else {
                n = fn;
            }
        }
        if (n == null) {
            return null;
        }
        if (maxLength != 0 && n.length() > maxLength) {
            return n.substring(0, maxLength);
        } else {
            return n;
        }
    }

    /**
     * If the country code lookup throws IllegalArgumentException, the code is logged and the name,
     * or else the short name, is returned.
     */
    public String getName(final Team team) {
        if (team.isNationality()) {
            try {
                return FINACountry.valueOfCode(team.getNationality()).
                        getName(this.cc.getLocale());
            } catch (IllegalArgumentException ex) {
                LOG.severe("invalid FINA country code: " + team.getNationality());
            }
        }
        if (team.getName() != null) {
            return team.getName();
        } else {
            return team.getShortName();
        }
    }

    /**
     * A team whose parent is found gets the parent's short name after a comma, e.g. "Club A" under
     * "XYZ" gives "Club A, XYZ".
     */
    public String getNameWithNationality(final Team team) {
        if (team.isNationality()) {
            return this.getName(team);
        }
        if (team.getParentTeamPk() != null) {
            final Team parent = this.cc.tm.getTeam(team.getParentTeamPk());
            if (parent != null) {
                return team.getName() + ", " + parent.getShortName();
            }
        }
        return team.getName();
    }

    public Team getParent(final Team team) {
        if (team.getParentTeamPk() != null) {
            return this.getTeam(team.getParentTeamPk());
        }
        return null;
    }

    public Team findTeam(final FINACountry country) {
        return this.cc.tm.findTeam(this.cc.getPk(), country.getCode());
    }
    
}
