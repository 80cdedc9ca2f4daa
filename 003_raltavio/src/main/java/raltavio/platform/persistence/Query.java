/*
 * Runs one parsed query for an EntityManager. Named or positional values go into an array sized by
 * the parsed query, which then prepares a statement on the manager's session with them. Result
 * rows become either whole entities loaded by the manager or plain column values. Each run that
 * reaches the end adds its elapsed milliseconds and row count to the Stats object given at
 * construction. Database errors are wrapped in PersistenceException and passed to the manager's
 * fail method, and its return value is thrown.
 */
package raltavio.platform.persistence;

import raltavio.platform.db.DBException;
import raltavio.platform.db.QueryResult;
import raltavio.platform.db.Statement;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceException;

public class Query {

    private final EntityManager em;

    private final QueryImpl query;

    /**
     * Values by 0-based parameter position; any position left unset stays null when the statement
     * is prepared.
     */
    private final Object[] parameters;

    private final QueryImpl.Stats stats;

    /**
     * Zero, the initial value, means no row limit.
     */
    private int maxResults;

    Query(final EntityManager em, final QueryImpl query, final QueryImpl.Stats stats) {
        this.em = em;
        this.query = query;
        this.stats = stats;
        parameters = new Object[query.getParamPositionCount()];
    }

    public int executeUpdate() {
        long start = System.currentTimeMillis();
        int rv;
        try {
            rv = query.executeUpdate(em.getSession(), parameters);
        } catch (DBException ex) {
            throw em.fail(new PersistenceException(ex));
        }
        stats.increment(System.currentTimeMillis() - start, rv);
        return rv;
    }

    /**
     * A one-column projection yields the bare value, and more columns yield an Object[] in select
     * order, so "SELECT e.a, e.b" gives a two-element array per row.
     */
    private Object load(final EntityImpl.FieldInfo[] fields, final QueryResult row) throws DBException {
        if (fields.length == 1) {
            return fields[0].read(row, 0);
        }
        Object[] rv = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            rv[i] = fields[i].read(row, i);
        }
        return rv;
    }

    public List getResultList() {
        return getResultList(Object.class);
    }

    public <T> List<T> getResultList(final Class<T> type) {
        try {
            long start = System.currentTimeMillis();
            Statement stmt = query.prepare(em.getSession(), parameters);
            List<T> rv;
            // Presizes the list only when a positive limit is set.
            if (maxResults > 0) {
                rv = new ArrayList<T>(maxResults);
            } else {
                rv = new ArrayList<T>();
            }
            QueryResult result = stmt.executeQuery();
            // A non-null entity means the select named a bare alias; otherwise the query selected
            // individual fields.
            if (query.getEntity() != null) {
                EntityImpl ei = query.getEntity();
                for (int count = 0; result.next() && (maxResults == 0 || count < maxResults); count++) {
                    rv.add(type.cast(em.load(ei, result)));
                }
            } else {
                EntityImpl.FieldInfo[] fields = query.getFields();
                for (int count = 0; result.next() && (maxResults == 0 || count < maxResults); count++) {
                    rv.add(type.cast(load(fields, result)));
                }
            }
            result.close();
            stats.increment(System.currentTimeMillis() - start, rv.size());
            return rv;
        } catch (DBException ex) {
            throw em.fail(new PersistenceException(ex));
        }
    }

    public Object getSingleResult() {
        try {
            long start = System.currentTimeMillis();
            Statement stmt = query.prepare(em.getSession(), parameters);
            QueryResult result = stmt.executeQuery();
            // An empty result still counts as an execution with zero rows before NoResultException
            // is thrown.
            if (!result.next()) {
                stats.increment(System.currentTimeMillis() - start, 0);
                result.close();
                throw new NoResultException();
            }
            Object rv;
            if (query.getEntity() != null) {
                rv = em.load(query.getEntity(), result);
            } else {
                rv = load(query.getFields(), result);
            }
            // A second row means the result is not unique.
            if (result.next()) {
                throw new NonUniqueResultException();
            }
            result.close();
            stats.increment(System.currentTimeMillis() - start, 1);
            return rv;
        } catch (DBException ex) {
            throw em.fail(new PersistenceException(ex));
        }
    }

    public Query setMaxResults(final int maxResults) {
        this.maxResults = maxResults;
        return this;
    }

    /**
     * A name used more than once in the query fills every position it occupies, so ":p" written
     * twice sets two slots.
     */
    public Query setParameter(final String param, final Object value) {
        for (int position : query.getParamPositions(param)) {
            parameters[position] = value;
        }
        return this;
    }

    /**
     * The position is a 0-based index into the array; prepare shifts it to the statement's 1-based
     * index.
     */
    public Query setParameter(final int position, final Object value) {
        parameters[position] = value;
        return this;
    }

}
