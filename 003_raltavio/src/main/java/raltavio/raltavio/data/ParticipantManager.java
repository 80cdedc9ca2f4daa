/*
 * Reads Participant records through the given EntityManager by primary key, by competition, or by
 * team. A team can match a participant through either of two team columns, so the team lookup runs
 * two queries and merges their results. Those two queries are built once in the constructor and
 * kept in fields, and each call rebinds their pk parameter before running them.
 */
package raltavio.raltavio.data;

import raltavio.platform.persistence.EntityManager;
import raltavio.platform.persistence.Query;

import java.util.ArrayList;
import java.util.List;

public class ParticipantManager {
    private final EntityManager em;
    private final Query ptcpn1Query;
    private final Query ptcpn2Query;
    
    public ParticipantManager(EntityManager em) {
        this.em = em;
        ptcpn1Query = em.createQuery("SELECT p FROM Participant p WHERE p.teamPk = :pk");
        ptcpn2Query = em.createQuery("SELECT p FROM Participant p WHERE p.team2Pk = :pk");
    }
    
    public Participant getParticipant(int pk) {
        return em.find(Participant.class, pk);
    }
    
    public List<Participant> getParticipants(Integer compPk) {
        Query query = em.createQuery("SELECT t FROM Participant t WHERE t.compPk = :comp");
        query.setParameter("comp", compPk);
        return query.getResultList(Participant.class);
    }
    
    public List<Participant> getParticipants(Team team) {
        ptcpn1Query.setParameter("pk", team.getPk());
        List<Participant> firstResults = ptcpn1Query.getResultList(Participant.class);
        ptcpn2Query.setParameter("pk", team.getPk());
        List<Participant> secondResults = ptcpn2Query.getResultList(Participant.class);
        // When nothing matches on team2Pk, the first list is returned as is, without a copy.
        // Otherwise teamPk matches come first, then team2Pk matches, and a participant matching
        // both columns appears twice.
        if (secondResults.isEmpty()) {
            return firstResults;
        }
        ArrayList<Participant> combined = new ArrayList<Participant>(
                firstResults.size()+secondResults.size());
        combined.addAll(firstResults);
        combined.addAll(secondResults);
        return combined;
    }
    
}
