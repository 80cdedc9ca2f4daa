/*
 * Looks up judges through the EntityManager it is given: one by pk, or lists filtered by
 * competition pk or by the pk of a Team.
 */
package raltavio.raltavio.data;

import raltavio.platform.persistence.EntityManager;
import raltavio.platform.persistence.Query;

import java.util.List;

public class JudgeManager {

	private final EntityManager em;
	
	public JudgeManager(EntityManager em) {
		this.em = em;
	}

	public Judge getJudge(int pk) {
		return em.find(Judge.class, pk);
	}
	
	/**
	 * Passes compPk as given; no ordering is requested, so result order is whatever the query
	 * yields.
	 */
	public List<Judge> getJudges(Integer compPk) {
		Query q = em.createQuery("SELECT t FROM Judge t WHERE t.compPk = :comp");
		q.setParameter("comp", compPk);
		return q.getResultList(Judge.class);
	}
	
	public List<Judge> getJudges(Team team) {
		Query q = 
			em.createQuery(
				"SELECT j " +
				"FROM Judge j " +
				"WHERE j.teamPk = :pk");
		q.setParameter("pk", team.getPk());
		return q.getResultList(Judge.class);
	}
}
