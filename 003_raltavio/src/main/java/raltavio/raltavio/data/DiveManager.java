/*
 * Creates new dives: each gets the next pk from the DIVE sequence and is persisted at once, paired
 * with a SyncroDive when requested.
 */
package raltavio.raltavio.data;

import raltavio.platform.persistence.EntityManager;

public class DiveManager {
	private final EntityManager em;

	
	public DiveManager(EntityManager em) {
		this.em = em;
	}
	
	public Dive newDive(DiveList dl, int number, boolean syncro) {
		// The pk is taken from the sequence before persisting, so the dive already carries its key
		// when stored.
		Dive dive = new Dive(em.nextSequence(Dive.SEQUENCE), dl.getPk(), number);
		em.persist(dive);
		if(syncro) {
			em.persist(new SyncroDive(dive));
		}
		
		return dive;
	}
}
