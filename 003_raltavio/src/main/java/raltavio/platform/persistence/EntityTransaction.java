/*
 * Ties commit and rollback of the Session to the EntityManager, whose cache is cleared after each
 * successful commit and after every rollback attempt.
 */
package raltavio.platform.persistence;

import raltavio.platform.db.DBException;
import raltavio.platform.db.Session;

import javax.persistence.PersistenceException;

public class EntityTransaction {

    private final Session s;

    private final EntityManager em;

    EntityTransaction(Session s, EntityManager em) {
        this.s = s;
        this.em = em;
    }

    public void begin() {

    }

    /**
     * A failed commit is rolled back, which clears the cache, before the error is rethrown; if
     * that rollback fails, its own exception propagates instead.
     */
    public void commit() {
        boolean success = false;

        try {
            s.commit();
            success = true;

        } catch (DBException ex) {
            rollback();

            throw new PersistenceException(ex);

        } finally {
            if (success) {
                em.committed();
            }
        }
    }

    public void rollback() {
        try {
            s.rollback();

        } catch (DBException ex) {
            throw new PersistenceException(ex);

        } finally {
            em.rolledback();
        }
    }
}
