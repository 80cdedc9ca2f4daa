/*
 * Keeps an identity cache of entities over one Session, so an id of an entity type maps to a
 * single Java instance until the cache is cleared. Reads check the cache first and fall back to
 * EntityImpl queries. persist, update, store and lock go through EntityImpl and mark their cache
 * entry locked, which is what hasChanges reports. The EntityTransaction created here clears the
 * cache after a commit or rollback, and close detaches the query statistics collected by
 * createQuery before rolling back.
 */
package raltavio.platform.persistence;

import raltavio.platform.db.DBException;
import raltavio.platform.db.QueryResult;
import raltavio.platform.db.Session;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceException;

public class EntityManager {

    private static final Logger LOG = Logger.getLogger(EntityManager.class.getName());
    private final Session s;
    private final Entities entities;
    private final EntityTransaction tx;

    public static EntityManager getEntityManager(Session s, PersistenceUnit pu) {
        return new EntityManager(s, Entities.getEntities(pu));
    }

    /**
     * Cache key: two keys are equal only for the same EntityImpl instance and equal id values, so
     * a composite id class needs value-based equals and hashCode for cache hits.
     */
    private static final class EntityId {

        final EntityImpl ei;

        final Object id;

        EntityId(EntityImpl ei, Object id) {
            this.ei = ei;
            this.id = id;
        }

        @Override
        public int hashCode() {
            return id.hashCode() * 31 + ei.index;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof EntityId) {
                EntityId that = (EntityId) other;
                return ei == that.ei && id.equals(that.id);
            }

            return false;
        }
    }

    private static final class EntityEntry {

        final Object entity;

        /**
         * Set once the entity has been locked, inserted, updated or stored in the current
         * transaction.
         */
        boolean locked;

        EntityEntry(Object entity) {
            this.entity = entity;
        }
    }

    private final Map<EntityId, EntityEntry> cache = new HashMap<EntityId, EntityEntry>();

    /**
     * One Stats object per query used through this manager, shared by each Query created for it
     * and detached in close.
     */
    private final Map<QueryImpl, QueryImpl.Stats> queryStats = new HashMap<QueryImpl, QueryImpl.Stats>();

    private EntityManager(Session s, Entities entities) {
        this.s = s;
        this.entities = entities;
        this.tx = new EntityTransaction(s, this);
    }

    protected Session getSession() {
        return s;
    }

    protected void committed() {
        clear();
    }

    protected void rolledback() {
        clear();
    }

    /**
     * Logs the message and returns the exception, so callers write throw fail(...).
     */
    protected PersistenceException fail(PersistenceException pe) {
        LOG.severe(pe.getMessage());

        return pe;
    }

    /**
     * Builds and caches an entity from a row whose id was already read; the caller must have
     * missed the cache first, as the assertions expect no earlier entry and a matching id.
     */
    private final EntityEntry doLoad(EntityImpl ei, QueryResult row, EntityId id) {
        EntityEntry entry;

        try {
            entry = new EntityEntry(ei.load(row));

        } catch (DBException ex) {
            throw fail(new PersistenceException(ex));
        }

        assert (id.id.equals(ei.getId(entry.entity))) : "designated id and loaded id differ: " + id.id + ", " + ei.getId(entry.entity);

        EntityEntry old = cache.put(id, entry);

        assert (old == null) : "entity was already cached";

        return entry;
    }

    /**
     * Loads by id and caches the result; returns null without caching when no row exists.
     */
    private final EntityEntry doLoad(EntityImpl ei, EntityId id) {
        Object entity;

        try {
            entity = ei.load(s, id.id, null);

        } catch (DBException ex) {
            throw fail(new PersistenceException(ex));
        }

        if (entity != null) {

            assert (id.id.equals(ei.getId(entity))) : "designated id and loaded id differ: " + id.id + ", " + ei.getId(entity);

            EntityEntry entry = new EntityEntry(entity);
            EntityEntry old = cache.put(id, entry);

            assert (old == null) : "entity was already cached";

            return entry;
        }

        return null;
    }

    /**
     * The key is formed from the row's id columns; a cached instance is returned as is, and the
     * row's other values are not copied into it.
     */
    final Object load(EntityImpl ei, QueryResult row) throws DBException {
        EntityId id = new EntityId(ei, ei.readId(row));
        EntityEntry entry = cache.get(id);

        if (entry == null) {
            entry = doLoad(ei, row, id);
        }

        if (entry != null) {
            return entry.entity;
        }

        return null;
    }

    final Object load(EntityId id) {
        EntityEntry entry = cache.get(id);

        if (entry == null) {
            entry = doLoad(id.ei, id);
        }

        if (entry != null) {
            return entry.entity;
        }

        return null;
    }

    /**
     * An entry that is already locked is returned without a database call. Otherwise the row is
     * selected FOR UPDATE into the cached instance, or into a new one that is then cached, and the
     * entry is marked locked. When no row exists, null is returned and any existing entry stays
     * unlocked.
     */
    private Object doLock(EntityId eid, EntityEntry entry) {
        Object entity;

        if (entry != null) {
            if (entry.locked) {
                return entry.entity;
            }

            try {
                entity = eid.ei.lock(s, eid.id, entry.entity);

            } catch (DBException ex) {
                throw fail(new PersistenceException(ex));
            }

        } else {
            try {
                entity = eid.ei.lock(s, eid.id, null);

            } catch (DBException ex) {
                throw fail(new PersistenceException(ex));
            }

            if (entity != null) {
                EntityEntry old = cache.put(eid, entry = new EntityEntry(entity));

                assert (old == null) : "locked entity was cached";
            }
        }

        if (entity != null) {
            entry.locked = true;
        }

        return entity;
    }

    /**
     * Detaches this manager's query statistics, then rolls back, which also empties the cache.
     */
    public void close() {
        for (Map.Entry<QueryImpl, QueryImpl.Stats> statsEntry : queryStats.entrySet()) {
            statsEntry.getKey().detachStats(statsEntry.getValue());
        }

        queryStats.clear();

        tx.rollback();
    }

    public EntityTransaction getEntityTransaction() {
        return tx;
    }

    public void clear() {
        cache.clear();
    }

    public boolean isEmpty() {
        return cache.isEmpty();
    }

    /**
     * True when any cached entity was locked or written in this transaction.
     */
    public boolean hasChanges() {
        for (EntityEntry ee : cache.values()) {
            if (ee.locked) {
                return true;
            }
        }

        return false;
    }

    public int nextSequence(String sequenceName) {
        try {
            return s.nextSequence(sequenceName);

        } catch (DBException ex) {
            throw fail(new PersistenceException(ex));
        }
    }

    public void setSequence(String sequenceName, int value) {
        try {
            s.setSequence(sequenceName, value);

        } catch (DBException ex) {
            throw fail(new PersistenceException(ex));
        }
    }

    /**
     * Returns the cached instance for the id, else loads and caches it; null when no row exists.
     */
    public <T> T find(Class<T> entityClass, Object id) {
        EntityImpl ei = entities.getEntityImpl(entityClass);
        EntityId eid = new EntityId(ei, id);
        EntityEntry entry = cache.get(eid);

        Object entity;

        if (entry != null) {
            entity = entry.entity;
        } else {
            entity = load(eid);
        }

        return entityClass.cast(entity);
    }

    /**
     * Only the exact instance held in the cache is accepted; an equal copy is rejected as not
     * managed.
     */
    public <T> T lock(T entity) {
        EntityImpl ei = entities.getEntityImpl(entity.getClass());
        EntityId eid = new EntityId(ei, ei.getId(entity));
        EntityEntry entry = cache.get(eid);

        if (entry != null && entry.entity == entity) {
            return (T) doLock(eid, entry);
        }

        throw fail(new PersistenceException("entity is not managed"));
    }

    @SuppressWarnings({"unchecked"})
    public <T> T lock(Class<T> entityClass, Object id) {
        EntityImpl ei = entities.getEntityImpl(entityClass);
        EntityId eid = new EntityId(ei, id);

        return entityClass.cast(doLock(eid, cache.get(eid)));
    }

    /**
     * Only the cached instance is accepted; its row is deleted and its entry dropped whether or
     * not delete reports a removed row.
     */
    public void remove(Object entity) {
        EntityImpl ei = entities.getEntityImpl(entity.getClass());
        EntityId eid = new EntityId(ei, ei.getId(entity));
        EntityEntry entry = cache.get(eid);

        if (entry != null && entry.entity == entity) {
            try {
                ei.delete(s, eid.id);

            } catch (DBException ex) {
                throw fail(new PersistenceException(ex));
            }

            cache.remove(eid);

        } else {
            throw fail(new PersistenceException("entity is not managed"));
        }
    }

    /**
     * Reloads the managed instance in place; a row that no longer exists raises
     * EntityNotFoundException through fail.
     */
    public void refresh(Object entity) {
        EntityImpl ei = entities.getEntityImpl(entity.getClass());
        EntityId id = new EntityId(ei, ei.getId(entity));
        EntityEntry entry = cache.get(id);

        if (entry != null && entity == entry.entity) {
            try {
                if (ei.load(s, id.id, entity) == null) {
                    throw fail(new EntityNotFoundException());
                }

            } catch (DBException ex) {
                throw fail(new PersistenceException(ex));
            }

        } else {
            throw fail(new PersistenceException("entity is not managed"));
        }
    }

    /**
     * Rejects an id already in the cache, inserts the row, and caches the instance as locked only
     * after the insert succeeds, so a failed insert leaves the cache unchanged.
     */
    public void persist(Object entity) {
        EntityImpl ei = entities.getEntityImpl(entity.getClass());
        Object id = ei.getId(entity);
        EntityId eid = new EntityId(ei, id);

        if (cache.containsKey(eid)) {
            throw fail(new PersistenceException("entity is already in cache"));
        }

        EntityEntry entry = new EntityEntry(entity);
        entry.locked = true;

        try {
            ei.insert(s, entity);

        } catch (DBException ex) {
            throw fail(new PersistenceException(ex));
        }

        EntityEntry old = cache.put(new EntityId(ei, id), entry);

        assert (old == null) : "inserted entity was cached";
    }

    /**
     * Writes all fields of the managed instance; zero matching rows means the row is gone and is
     * reported as removed.
     */
    public void update(Object entity) {
        EntityImpl ei = entities.getEntityImpl(entity.getClass());
        EntityId eid = new EntityId(ei, ei.getId(entity));
        EntityEntry entry = cache.get(eid);

        if (entry != null && entry.entity == entity) {
            try {
                if (ei.updateEntity(s, entity)) {
                    entry.locked = true;

                } else {
                    throw fail(new PersistenceException("entity is removed"));
                }

            } catch (DBException ex) {
                throw fail(new PersistenceException(ex));
            }

        } else {
            throw fail(new PersistenceException("entity is not managed"));
        }
    }

    /**
     * Issues a direct update of the given fields to the database.
     */
    public void update(Object entity, String... fields) {
        EntityImpl ei = entities.getEntityImpl(entity.getClass());
        EntityId eid = new EntityId(ei, ei.getId(entity));
        EntityEntry entry = cache.get(eid);

        if (entry != null && entry.entity == entity) {
            try {
                if (ei.updateEntityFields(s, entity, fields)) {
                    entry.locked = true;

                } else {
                    throw fail(new PersistenceException("entity is removed"));
                }

            } catch (DBException ex) {
                throw fail(new PersistenceException(ex));
            }

        } else {
            throw fail(new PersistenceException("entity is not managed"));
        }
    }

    /**
     * Writes the given instance whether or not it is managed, and returns null with only a fine
     * log when no row matched. If nothing is cached for its id, it becomes the cached instance; if
     * a different instance is cached, that one is reloaded from the row just written and returned
     * instead, so callers must use the return value.
     */
    public <T> T store(T entity) {
        EntityImpl ei = entities.getEntityImpl(entity.getClass());
        EntityId eid = new EntityId(ei, ei.getId(entity));
        EntityEntry entry = cache.get(eid);

        try {
            if (!ei.updateEntity(s, entity)) {
                entity = null;
            }

        } catch (DBException ex) {
            throw fail(new PersistenceException(ex));
        }

        if (entity == null) {
            LOG.fine("tried to store into deleted " + ei.entityClass.getName() + " instance");

            return null;

        } else if (entry == null) {
            cache.put(eid, entry = new EntityEntry(entity));

        } else if (entry.entity != entity) {
            try {
                if (ei.load(s, eid.id, entry.entity) != entry.entity) {
                    throw fail(new PersistenceException("managed entity refresh failed"));
                }

            } catch (DBException ex) {
                throw fail(new PersistenceException(ex));
            }

            entity = (T) entry.entity;
        }

        entry.locked = true;

        return entity;
    }

    /**
     * Invalid query text surfaces as PersistenceException; the Stats for a query is created on
     * first use and reused after that.
     */
    public Query createQuery(String query) {
        QueryImpl q;

        try {
            q = entities.getQuery(query);

        } catch (IllegalArgumentException ex) {
            throw fail(new PersistenceException("invalid query: " + ex.getMessage()));
        }

        QueryImpl.Stats stats = queryStats.get(q);
        if (stats == null) {
            queryStats.put(q, stats = q.newStats());
        }

        return new Query(this, q, stats);
    }
}
