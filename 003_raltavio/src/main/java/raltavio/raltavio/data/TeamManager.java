/*
 * Loads Team records through the given EntityManager by key, by competition, by parent team, or by
 * nationality. Each query method builds a fresh query per call, binds its parameters and returns
 * the result list.
 */
package raltavio.raltavio.data;

import raltavio.platform.persistence.EntityManager;
import raltavio.platform.persistence.Query;

import java.util.List;

public class TeamManager {

    private final EntityManager em;
    
    public TeamManager(EntityManager em) {
        this.em = em;
    }
    
    public Team getTeam(int pk) {
        return em.find(Team.class, pk);
    }

    public List<Team> getTeams(Integer compPk) {
        Query query = em.createQuery("SELECT t FROM Team t WHERE t.compPk = :comp");
        query.setParameter("comp", compPk);
        return query.getResultList(Team.class);
    }
    
    public List<Team> getTeamsOfTeam(Integer teamPk) {
        Query query = em.createQuery("SELECT t FROM Team t WHERE t.parentTeamPk = :pk");
        query.setParameter("pk", teamPk);
        return query.getResultList(Team.class);
    }
    
    /**
     * Countries and clubs split one competition's teams on whether nationality is null, so
     * together they return every team of that competition, each in exactly one list.
     */
    public List<Team> getCountries(Integer compPk) {
        Query query = em.createQuery("SELECT t FROM Team t WHERE t.compPk = :comp AND t.nationality IS NOT NULL");
        query.setParameter("comp", compPk);
        return query.getResultList(Team.class);
    }

    public List<Team> getClubs(Integer compPk) {
        Query query = em.createQuery("SELECT t FROM Team t WHERE t.compPk = :comp AND t.nationality IS NULL");
        query.setParameter("comp", compPk);
        return query.getResultList(Team.class);
    }

    /**
     * Find team by given nationality.
     * @param compPk
     * @param nationality custom created nationality must use "CUSTOM" as nationality value.
     * @return team or {@code null} if not found
     */
    public Team findTeam(int compPk, String nationality) {
        // With no ORDER BY, when several teams in the competition share a nationality, the first
        // row the query returns is taken; an empty result gives null.
        Query query = em.createQuery("SELECT t FROM Team t WHERE t.compPk = :comp AND t.nationality = :nat");
        query.setParameter("comp", Integer.valueOf(compPk));
        query.setParameter("nat", nationality);
        for (Team team : query.getResultList(Team.class)) {
            return team;
        }
        return null;
    }
    
}
