/*
 * Translates a small query language over entity aliases into SQL once, at construction. It keeps
 * what running the query needs: the SQL text, where each named parameter lands, and either the
 * entity whose columns are selected or the list of selected fields. Parsing runs tokenize, then
 * the DELETE or SELECT branch of the constructor, with processWhere rewriting alias.field tokens
 * into table.column and parameters into question marks. Each caller gets its own Stats through
 * newStats. detachStats folds one into the running totals, and getStats reports the totals plus
 * every still-attached Stats; both hold the lock on the stats map.
 */
package raltavio.platform.persistence;

import raltavio.platform.db.DBException;
import raltavio.platform.db.Session;
import raltavio.platform.db.Statement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

final class QueryImpl {

    private static final Logger LOG = Logger.getLogger(QueryImpl.class.getName());

    /**
     * Timing and row counters: index 0 counts executions, 1 sums milliseconds, 2 sums rows, 3
     * holds the longest time and 4 the shortest, which starts at Long.MAX_VALUE so the first run
     * replaces it.
     */
    static class Stats {
        private long[] data = new long[] { 0, 0, 0, 0, Long.MAX_VALUE };
        void increment(final long time, final int rows) {
            // Builds a new array instead of updating in place, so a reader that takes the
            // reference once sees all five values from the same update; increment(5, 3) then
            // increment(2, 0) gives {2, 7, 3, 5, 2}.
            data = new long[] { data[0] + 1,
                                data[1] + time,
                                data[2] + rows,
                                time > data[3] ? time : data[3],
                                time < data[4] ? time : data[4] };
        }
    }

    /**
     * Positions a named parameter occupies, grown by one slot per occurrence.
     */
    private static final class Param {
        private int[] positions = new int[0];
        void addPosition(final int pos) {
            positions = Arrays.copyOf(positions, positions.length + 1);
            positions[positions.length - 1] = pos;
        }
        int[] getPositions() {
            return positions;
        }
    }

    /**
     * Spaces, tabs and newlines only separate words. Commas, parentheses and comparison operators
     * become tokens of their own, and a quoted literal stays one token with its quotes. For
     * example "a.x>=:p" yields "a.x", ">=", ":p".
     */
    private static List<String> tokenize(final String str) {
        char[] chars = str.toCharArray();
        List<String> rv = new ArrayList<String>();
        int start = 0;
        int i = 0;
        while (true) {
            if (i == chars.length
                    || chars[i] == ' '
                    || chars[i] == '\t'
                    || chars[i] == '\n'
                    || chars[i] == ','
                    || chars[i] == '('
                    || chars[i] == ')'
                    || chars[i] == '<'
                    || chars[i] == '>'
                    || chars[i] == '!'
                    || chars[i] == '='
                    || chars[i] == '\'') {
                // Flushes the word that ended at this separator before handling the separator
                // itself.
                if (i > start) {
                    rv.add(str.substring(start, i));
                }
                if (i == chars.length) {
                    return rv;
                } else if (chars[i] == ',') {
                    rv.add(",");
                } else if (chars[i] == '<') {
                    // The two-character operators <> and <= are emitted as one token, with i
                    // stepped past the second character.
                    if (i + 1 < chars.length && (chars[i + 1] == '>' || chars[i + 1] == '=')) {
                        rv.add("<" + chars[i + 1]);
                        ++i;
                    } else {
                        rv.add("<");
                    }
                } else if (chars[i] == '>') {
                    if (i + 1 < chars.length && chars[i + 1] == '=') {
                        rv.add(">=");
                        ++i;
                    } else {
                        rv.add(">");
                    }
                } else if (chars[i] == '!') {
                    if (i + 1 < chars.length && chars[i + 1] == '=') {
                        rv.add("!=");
                        ++i;
                    } else {
                        rv.add("!");
                    }
                } else if (chars[i] == '=') {
                    // "==" collapses to a single "=" token.
                    rv.add("=");
                    if (i + 1 < chars.length && chars[i + 1] == '=') {
                        ++i;
                    }
                } else if (chars[i] == '(') {
                    rv.add("(");
                } else if (chars[i] == ')') {
                    rv.add(")");
                } else if (chars[i] == '\'') {
                    // Scans to the closing quote. A doubled quote inside is an escaped quote and
                    // does not end the literal, so 'it''s' stays one token. Running off the end
                    // means the literal was never closed, and the whole input is rejected.
                    start = i;
                    ++i;
                    for (; i < chars.length; ++i) {
                        if (chars[i] == '\'') {
                            if (i + 1 < chars.length && chars[i + 1] == '\'') {
                                ++i;
                            } else {
                                break;
                            }
                        }
                    }
                    if (i == chars.length) {
                        throw new IllegalArgumentException(str);
                    }
                    rv.add(str.substring(start, i + 1));
                }
                // The next word begins after the separator, or after the closing quote or second
                // operator character when i was advanced.
                start = i + 1;
            }
            ++i;
        }
    }

    /**
     * Compares case-insensitively, and rejects the whole query text when input ends early or the
     * token differs.
     */
    private void expect(final Iterator<String> tokens, final String expected) {
        if (!tokens.hasNext()) {
            throw new IllegalArgumentException(query);
        }
        String t = tokens.next();
        if (!expected.equalsIgnoreCase(t)) {
            throw new IllegalArgumentException(query);
        }
    }

    private String require(final Iterator<String> tokens) {
        if (!tokens.hasNext()) {
            throw new IllegalArgumentException(query);
        }
        return tokens.next();
    }

    /**
     * Copies the rest of the tokens into the WHERE clause, each preceded by a space, writing each
     * alias.field as its table.column and each placeholder as ?. It returns the next free
     * parameter position, which equals the placeholder count when called with 0. For "a.x = :p OR
     * a.y = :p" it records positions 0 and 1 for p and returns 2.
     */
    private int processWhere(final Iterator<String> toki, final Map<String, EntityImpl> entities,
            final StringBuilder sql, int paramPos) {
        while (toki.hasNext()) {
            final String tok = toki.next();
            // A nested select is rejected.
            if (tok.equalsIgnoreCase("select")) {
                throw new IllegalArgumentException(query);
            }
            sql.append(' ');
            if (tok.startsWith(":")) {
                String name = tok.substring(1);
                Param param = params.get(name);
                if (param == null) {
                    params.put(name, param = new Param());
                }
                param.addPosition(paramPos++);
                sql.append('?');
            } else if (tok.equals("?")) {
                sql.append('?');
                ++paramPos;
            } else if (!tok.startsWith("'")) {
                // A dotted word must be alias.field with a known alias and field; other words,
                // such as keywords and numbers, are copied unchanged.
                int doti = tok.indexOf('.');
                if (doti > -1) {
                    String prefix = tok.substring(0, doti);
                    String fieldName = tok.substring(doti + 1);
                    EntityImpl ei = entities.get(prefix);
                    if (ei == null) {
                        throw new IllegalArgumentException(query);
                    }
                    EntityImpl.FieldInfo fi = ei.fieldMap.get(fieldName);
                    if (fi == null) {
                        throw new IllegalArgumentException(query);
                    }
                    sql.append(ei.tableName);
                    sql.append('.');
                    sql.append(fi.columnName);
                } else {
                    sql.append(tok);
                }
            } else {
                sql.append(tok);
            }
        }
        return paramPos;
    }

    final String query;
    final String sql;
    private final Map<String, Param> params = new HashMap<String, Param>();
    private final int paramPositionCount;
    private final EntityImpl entity;
    private final EntityImpl.FieldInfo[] fields;

    /**
     * Used as a concurrent set of the Stats objects handed out and not yet detached.
     */
    private final ConcurrentHashMap<Stats, Stats> stats = new ConcurrentHashMap<Stats, Stats>();
    /**
     * Totals from detached Stats, read and written only while holding the stats map's lock.
     */
    private long executeCount = 0;
    private long executeTime = 0;
    private long rowCount = 0;
    private long minTime = Long.MAX_VALUE;
    private long maxTime = 0;

    QueryImpl(final Entities entities, final String query) {
        this.query = query;
        List<String> tokens = tokenize(query);
        StringBuilder sql = new StringBuilder();
        Iterator<String> toki = tokens.iterator();
        // An empty query fails here with IllegalArgumentException.
        String tok = require(toki);
        if (tok.equalsIgnoreCase("DELETE")) {
            sql.append("DELETE FROM ");
            expect(toki, "FROM");
            EntityImpl entity;
            String entityName = require(toki);
            this.entity = entity = entities.getEntityImpl(entityName);
            fields = null;
            if (entity == null) {
                throw new IllegalArgumentException(entityName);
            }
            sql.append(entity.tableName);
            // The alias after the entity name is the only one the WHERE clause may use, and
            // anything after it must begin with WHERE.
            String entityAbbr = require(toki);
            if (toki.hasNext()) {
                expect(toki, "WHERE");
                sql.append(" WHERE ");
                paramPositionCount = processWhere(toki, Collections.singletonMap(entityAbbr, entity), sql, 0);
            } else {
                paramPositionCount = 0;
            }
        } else if (tok.equalsIgnoreCase("SELECT")) {
            sql.append("SELECT ");
            List<String> selects = new ArrayList<String>();
            boolean from = false;
            // Starts true so that a leading comma, or two commas in a row, is rejected.
            boolean comma = true;
            while (toki.hasNext()) {
                tok = toki.next();
                if (tok.equalsIgnoreCase("FROM")) {
                    from = true;
                    break;
                }
                if (tok.equals(",")) {
                    if (comma) {
                        throw new IllegalArgumentException(query);
                    }
                    comma = true;
                } else {
                    selects.add(tok);
                    comma = false;
                }
            }
            if (!from) {
                throw new IllegalArgumentException(query);
            }
            Map<String, EntityImpl> ents = new HashMap<String, EntityImpl>();
            boolean where = false;
            // Reads entity and alias pairs until WHERE or the end. Any other token after an alias,
            // such as a comma, is skipped, and the next token names another entity. A repeated
            // alias replaces the earlier entity.
            while (true) {
                String entityName = require(toki);
                EntityImpl entity = entities.getEntityImpl(entityName);
                if (entity == null) {
                    throw new IllegalArgumentException(entityName);
                }
                String entityAbbr = require(toki);
                ents.put(entityAbbr, entity);
                if (!toki.hasNext()) {
                    break;
                }
                tok = toki.next();
                if (tok.equalsIgnoreCase("WHERE")) {
                    where = true;
                    break;
                }
            }
            EntityImpl entity = null;
            EntityImpl.FieldInfo[] fields = new EntityImpl.FieldInfo[0];
            // Dotted selects collect fields in order, while a bare alias must be the only select
            // and expands to all of that entity's columns.
            for (String select : selects) {
                int doti = select.indexOf('.');
                if (doti != -1) {
                    entity = ents.get(select.substring(0, doti));
                    if (entity == null) {
                        throw new IllegalArgumentException(query);
                    }
                    EntityImpl.FieldInfo f = entity.fieldMap.get(select.substring(doti + 1));
                    if (f == null) {
                        throw new IllegalArgumentException(query);
                    }
                    fields = Arrays.copyOf(fields, fields.length + 1);
                    fields[fields.length - 1] = f;
                    if (fields.length > 1) {
                        sql.append(", ");
                    }
                    sql.append(entity.tableName);
                    sql.append(".");
                    sql.append(f.columnName);
                } else {
                    if (selects.size() > 1) {
                        throw new IllegalArgumentException(query);
                    }
                    entity = ents.get(select);
                    if (entity == null) {
                        throw new IllegalArgumentException(query);
                    }
                    for (EntityImpl.FieldInfo f : entity.fields) {
                        // Only the field with index 0 gets no leading comma.
                        if (f.index > 0) {
                            sql.append(", ");
                        }
                        sql.append(entity.tableName);
                        sql.append(".");
                        sql.append(f.columnName);
                    }
                    break;
                }
            }
            // Whether fields were listed decides the result shape: single values or value arrays
            // when they were, whole entities otherwise.
            this.entity = fields.length > 0 ? null : entity;
            this.fields = fields.length > 0 ? fields : null;
            sql.append(" FROM ");
            boolean firstTable = true;
            // Tables appear without aliases, in HashMap order rather than the order written; the
            // WHERE rewrite already refers to table names.
            for (EntityImpl ent : ents.values()) {
                if (firstTable) {
                    firstTable = false;
                } else {
                    sql.append(", ");
                }
                sql.append(ent.tableName);
            }
            if (where) {
                sql.append(" WHERE");
                paramPositionCount = processWhere(toki, ents, sql, 0);
            } else {
                paramPositionCount = 0;
            }
        } else {
            throw new IllegalArgumentException(query);
        }
        this.sql = sql.toString();
        LOG.finer(this.query + " -> " + sql);
    }

    /**
     * Binds each value at its 0-based position plus one as the statement parameter index.
     */
    final Statement prepare(final Session s, final Object... params) throws DBException {
        Statement stmt = s.prepareStatement(sql);
        for (int i = 0; i < params.length; ++i) {
            stmt.setParameter(i + 1, params[i]);
        }
        return stmt;
    }

    final int executeUpdate(final Session s, final Object... params) throws DBException {
        return prepare(s, params).executeUpdate();
    }

    int getParamPositionCount() {
        return paramPositionCount;
    }

    /**
     * Positions in the order the name appears in the WHERE clause.
     */
    int[] getParamPositions(final String param) {
        return params.get(param).getPositions();
    }

    EntityImpl getEntity() {
        return entity;
    }

    EntityImpl.FieldInfo[] getFields() {
        return fields;
    }

    Stats newStats() {
        Stats stats = new Stats();
        this.stats.put(stats, stats);
        return stats;
    }

    /**
     * Folds a finished Stats into the totals and drops it from the map under one lock, so getStats
     * counts it either as live or within the totals, never both.
     */
    void detachStats(final Stats stats) {
        synchronized (this.stats) {
            long[] data = stats.data;
            executeCount += data[0];
            executeTime += data[1];
            rowCount += data[2];
            if (data[3] > maxTime) {
                maxTime = data[3];
            }
            if (data[4] < minTime) {
                minTime = data[4];
            }
            this.stats.remove(stats);
        }
    }

    /**
     * Fills rv, which needs at least five slots, in the Stats layout summed over the totals and
     * every attached Stats; the shortest time stays Long.MAX_VALUE until some run has been
     * recorded.
     */
    void getStats(final long[] rv) {
        synchronized (stats) {
            rv[0] = executeCount;
            rv[1] = executeTime;
            rv[2] = rowCount;
            rv[3] = maxTime;
            rv[4] = minTime;
            for (Stats s : stats.values()) {
                long[] data = s.data;
                rv[0] += data[0];
                rv[1] += data[1];
                rv[2] += data[2];
                if (data[3] > rv[3]) {
                    rv[3] = data[3];
                }
                if (data[4] < rv[4]) {
                    rv[4] = data[4];
                }
            }
        }
    }

}
