/*
 * Reads events and their per-phase rows through the platform EntityManager given at construction.
 * Single events and phase schedules are fetched by key, while the two list queries return every
 * row for an event's pk sorted by phase number.
 */
package raltavio.raltavio.data;

import raltavio.platform.persistence.EntityManager;
import raltavio.platform.persistence.Query;

import java.util.List;

public class EventManager {

	private final EntityManager em;
	
	public EventManager(EntityManager em) {
		this.em = em;
	}

	public Event getEvent(int pk) {
		return em.find(Event.class, pk);
	}
	
	/**
	 * Ascending order returns the lowest phase number first.
	 */
	public List<EventPhase> getEventPhases(Event event) {
		Query q = em.createQuery(
				"SELECT p FROM EventPhase p " +
				"WHERE p.eventPk = :pk " +
				"ORDER BY p.phase ASC");
		q.setParameter("pk", event.getPk());
		return q.getResultList(EventPhase.class);
	}
	
	public List<EventPhaseSched> getEventPhaseScheds(Event event) {
		Query q = em.createQuery(
				"SELECT p FROM EventPhaseSched p " +
				"WHERE p.eventPk = :pk " +
				"ORDER BY p.phase ASC");
		q.setParameter("pk", event.getPk());
		return q.getResultList(EventPhaseSched.class);
	}
	
	/**
	 * Builds the composite key from the event's pk and the phase, so the event must already have a
	 * pk.
	 */
	public EventPhaseSched findEventPhaseSched(Event event, int phase) {
		return
			em.find(
				EventPhaseSched.class, new EventPhasePK(event.getPk(), phase));
	}
}
