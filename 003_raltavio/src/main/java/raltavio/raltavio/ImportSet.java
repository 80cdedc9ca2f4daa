/*
 * Collects the teams, participants, judges and divers chosen for an import, and maps each imported
 * primary key to the key of an existing record it replaces. Callers add entities with add, passing
 * the record to replace or null for a new one, and later ask isNew or getTarget*Pk to decide
 * between inserting and merging. The remove methods cascade through the lists only: dropping a
 * team also drops its judges, its participants and their divers. The key maps and the skip set are
 * never changed by remove, so lookups still answer for removed items.
 */
package raltavio.raltavio;

import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.Team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ImportSet presents a mergeable set of participants
 */
public class ImportSet {

    private final List<Team> teams = new ArrayList<Team>();
    private final List<Participant> ptcpns = new ArrayList<Participant>();
    private final List<Judge> judges = new ArrayList<Judge>();
    private final List<Diver> divers = new ArrayList<Diver>();
    /**
     * Each map goes from an imported pk to a target pk; a missing key means "no target", which is
     * exactly what isNew tests.
     */
    private final Map<Integer, Integer> eventMap = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> teamMap = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> judgeMap = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> ptcpnMap = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> diverMap = new HashMap<Integer, Integer>();
    /**
     * Holds diver pks only; skipping a diver does not take it out of the divers list.
     */
    private final Set<Integer> skippedDivers = new HashSet<Integer>();

    public ImportSet() {
    }

    /**
     * Shallow copy: the new set gets its own lists, maps and set, but shares the entity objects.
     * Adding or removing in the copy leaves this set unchanged.
     */
    @Override
    public ImportSet clone() {
        ImportSet is = new ImportSet();
        is.teams.addAll(teams);
        is.ptcpns.addAll(ptcpns);
        is.judges.addAll(judges);
        is.divers.addAll(divers);
        is.eventMap.putAll(eventMap);
        is.teamMap.putAll(teamMap);
        is.judgeMap.putAll(judgeMap);
        is.ptcpnMap.putAll(ptcpnMap);
        is.diverMap.putAll(diverMap);
        is.skippedDivers.addAll(skippedDivers);
        return is;
    }

    /**
     * The entity is always listed; a mapping is recorded only when replace is non-null, so add(t,
     * null) leaves isNew(t) true.
     */
    public void add(Team imp, Team replace) {
        teams.add(imp);
        if (replace != null) {
            teamMap.put(imp.getPk(), replace.getPk());
        }
    }

    public void add(Judge imp, Judge replace) {
        judges.add(imp);
        if (replace != null) {
            judgeMap.put(imp.getPk(), replace.getPk());
        }
    }

    public void add(Participant imp, Participant replace) {
        ptcpns.add(imp);
        if (replace != null) {
            ptcpnMap.put(imp.getPk(), replace.getPk());
        }
    }

    /**
     * Unlike the other add methods, targetEvent must be non-null, since its pk is always read.
     */
    public void add(Diver imp, Diver replace, Event targetEvent) {
        divers.add(imp);
        if (replace != null) {
            diverMap.put(imp.getPk(), replace.getPk());
        }
        // Keyed by the imported diver's event pk, so every diver from one source event overwrites
        // the same entry; the last call decides the target event.
        eventMap.put(imp.getEventPk(), targetEvent.getPk());
    }

    /**
     * imp must have a non-null pk, because the comparisons call equals on it; entries whose team
     * pk is null simply don't match.
     */
    public void remove(Team imp) {
        teams.remove(imp);
        for (Iterator<Judge> ji = judges.iterator(); ji.hasNext();) {
            if (imp.getPk().equals(ji.next().getTeamPk())) {
                ji.remove();
            }
        }
        for (Iterator<Participant> pi = ptcpns.iterator(); pi.hasNext();) {
            Participant p = pi.next();
            if (imp.getPk().equals(p.getTeamPk())) {
                pi.remove();
                // A diver is removed if either of its two participant slots points at the removed
                // participant, which covers synchronized pairs.
                for (Iterator<Diver> di = divers.iterator(); di.hasNext();) {
                    Diver d = di.next();
                    if (p.getPk().equals(d.getPtcpn1Pk()) || p.getPk().equals(d.getPtcpn2Pk())) {
                        di.remove();
                    }
                }
            }
        }
    }

    public void remove(Judge imp) {
        judges.remove(imp);
    }

    /**
     * List.remove(Object) drops only the first element equal to d and leaves the key maps alone.
     */
    public void remove(Diver d) {
        divers.remove(d);
    }

    public void remove(Participant p) {
        ptcpns.remove(p);
        for (Iterator<Diver> di = divers.iterator(); di.hasNext();) {
            Diver d = di.next();
            if (p.getPk().equals(d.getPtcpn1Pk()) || p.getPk().equals(d.getPtcpn2Pk())) {
                di.remove();
            }
        }
    }

    /**
     * Answers from the map alone, so a later mapTeam call can turn a new team into a merged one.
     */
    public boolean isNew(Team impTeam) {
        return (teamMap.get(impTeam.getPk()) == null);
    }

    public boolean isNew(Judge impJudge) {
        return (judgeMap.get(impJudge.getPk()) == null);
    }

    public boolean isNew(Participant impPtcpn) {
        return (ptcpnMap.get(impPtcpn.getPk()) == null);
    }

    public boolean isNew(Diver impDiver) {
        return (diverMap.get(impDiver.getPk()) == null);
    }

    public Integer getTargetTeamPk(Integer forTeam) {
        return teamMap.get(forTeam);
    }

    public Integer getTargetPtcpnPk(Integer forPtcpn) {
        return ptcpnMap.get(forPtcpn);
    }

    public Integer getTargetJudgePk(Integer forJudge) {
        return judgeMap.get(forJudge);
    }

    public Integer getTargetDiverPk(Integer forDiver) {
        return diverMap.get(forDiver);
    }

    public Integer getTargetEventPk(Integer forEvent) {
        return eventMap.get(forEvent);
    }

    public void mapTeam(Team impTeam, Team target) {
        teamMap.put(impTeam.getPk(), target.getPk());
    }

    public void mapPtcpn(Participant impPtcpn, Participant target) {
        ptcpnMap.put(impPtcpn.getPk(), target.getPk());
    }

    public void mapDiver(Diver impDiver, Diver target) {
        diverMap.put(impDiver.getPk(), target.getPk());
    }

    /**
     * The live internal list is returned; changes made through it change this set.
     */
    public List<Team> getTeams() {
        return teams;
    }

    public List<Participant> getPtcpns() {
        return ptcpns;
    }

    public List<Judge> getJudges() {
        return judges;
    }

    public List<Diver> getDivers() {
        return divers;
    }

    public void skip(Diver d) {
        skippedDivers.add(d.getPk());
    }

    public boolean isSkipped(Diver d) {
        return skippedDivers.contains(d.getPk());
    }

    /**
     * Counts distinct pks, so skipping the same diver twice counts once.
     */
    public int getSkippedCount() {
        return skippedDivers.size();
    }
}
