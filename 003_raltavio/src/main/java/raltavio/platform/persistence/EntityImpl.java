/*
 * Maps one entity class to one table by reflection and runs the SQL for it over a Session. The
 * constructor reads the class's annotations and its non-transient, non-static declared fields
 * once. It builds a FieldInfo per field and fixes the table name, the id fields and a SELECT by
 * id. Every later method reuses these arrays, whose order is the column order of each statement
 * built here. An id is either the value of the single @Id field or, with @IdClass, an id class
 * instance whose same-named fields hold the key parts; getId, readId and each parameter-binding
 * loop follow that split.
 */
package raltavio.platform.persistence;

import raltavio.platform.db.DBException;
import raltavio.platform.db.QueryResult;
import raltavio.platform.db.Session;
import raltavio.platform.db.Statement;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Transient;

final class EntityImpl {

    /**
     * Mixed into the cache-key hash in EntityManager, so equal ids of different entity types tend
     * to hash apart.
     */
    final int index;
    final Class<?> entityClass;
    final Class<?> idClass;
    final String tableName;
    /**
     * Persistent fields in scan order; a field's position here is its FieldInfo.index and also its
     * column's position in loadQuery and in the INSERT and UPDATE column lists.
     */
    final FieldInfo fields[];
    final FieldInfo idFields[];

    /**
     * Mapping data for one field: the reflected field, its lowercased column name, whether it is
     * part of the key and, for composite keys, the matching field of the id class.
     */
    static final class FieldInfo {
        final int index;

        final Field field;

        final Field idClassField;

        final String columnName;

        final boolean id;

        FieldInfo(int index, Field field, Class<?> idClass) {
            this.index = index;
            this.field = field;

            Column column = field.getAnnotation(Column.class);
            if (column != null && !"".equals(column.name())) {
                columnName = column.name().toLowerCase();
            } else {
                columnName = field.getName().toLowerCase();
            }

            id = (field.getAnnotation(Id.class) != null);

            if (id && idClass != null) {
                try {
                    idClassField = idClass.getDeclaredField(field.getName());

                } catch (NoSuchFieldException ex) {
                    throw new IllegalArgumentException("Id class " + idClass.getName() + " does not contain field "
                            + field.getName() + " for Id field of " + field.getDeclaringClass().getName());
                }
            } else {
                idClassField = null;
            }
        }

        /**
         * Reads by this field's position in fields, which matches its position in the SELECT list
         * of loadQuery, so it only fits rows laid out like that query.
         */
        final Object read(QueryResult r) throws DBException {
            return r.get(index);
        }

        /**
         * Reads the given column position instead of this field's own index.
         */
        final Object read(QueryResult r, int i) throws DBException {
            return r.get(i);
        }
    }

    /**
     * Lookups from lowercased column name and from Java field name to the field's mapping;
     * updateEntityFields resolves the names its caller gives through fieldMap.
     */
    final Map<String, FieldInfo> columnMap = new HashMap<String, FieldInfo>();

    final Map<String, FieldInfo> fieldMap = new HashMap<String, FieldInfo>();

    /**
     * SELECT of every column filtered by every id column, e.g. SELECT id, name FROM item WHERE id
     * = ?; lock appends FOR UPDATE to it.
     */
    final String loadQuery;

    EntityImpl(int index, Class<?> entityClass) {
        this.index = index;
        this.entityClass = entityClass;
        
        // The table name is the non-empty @Table name, else the simple class name, lowercased
        // either way, so a class OrderLine without @Table uses table orderline.
        Table table = entityClass.getAnnotation(Table.class);
        String tableName = "";
        if (table != null) {
            tableName = table.name().toLowerCase();
        }
        if (tableName.isEmpty()) {
            tableName = entityClass.getSimpleName().toLowerCase();
        }
        this.tableName = tableName;

        IdClass idClass = entityClass.getAnnotation(IdClass.class);
        if (idClass != null) {
            this.idClass = idClass.value();

        } else {
            this.idClass = null;
        }

        StringBuilder loadQueryBuf = new StringBuilder();
        loadQueryBuf.append("SELECT ");

        // The arrays grow by one per kept field, and each index is taken as fields.length before
        // the append, so indices run 0, 1, 2 in scan order.
        FieldInfo fields[] = new FieldInfo[0];
        FieldInfo idFields[] = new FieldInfo[0];

        // getDeclaredFields excludes inherited fields, so only fields declared on this class are
        // mapped; static fields and fields that are transient by modifier or by @Transient are
        // skipped.
        for (Field f : entityClass.getDeclaredFields()) {
            if (Modifier.isTransient(f.getModifiers()) || Modifier.isStatic(f.getModifiers()) || f.getAnnotation(Transient.class) != null) {
                continue;
            }

            FieldInfo fi = new FieldInfo(fields.length, f, this.idClass);

            // A separator goes before each column but the first.
            if (fields.length > 0) {
                loadQueryBuf.append(", ");
            }

            loadQueryBuf.append(fi.columnName);

            fields = Arrays.copyOf(fields, fields.length + 1);
            fields[fields.length - 1] = fi;
            if (fi.id) {
                idFields = Arrays.copyOf(idFields, idFields.length + 1);
                idFields[idFields.length - 1] = fi;
            }

            columnMap.put(fi.columnName, fi);
            fieldMap.put(f.getName(), fi);

            // Opens private fields to reflection so the get and set calls in the other methods can
            // reach them.
            if (!f.isAccessible()) {
                f.setAccessible(true);
            }
        }

        // An entity needs at least one @Id field, and an @IdClass needs at least two, since a
        // single key field is used as the id directly.
        if (idFields.length == 0) {
            throw new IllegalArgumentException(entityClass.getName() + ": no Id field");
        }

        if (idClass != null && idFields.length == 1) {
            throw new IllegalArgumentException(entityClass.getName() + ": Id key class, but only one Id field");
        }

        this.idFields = idFields;
        this.fields = fields;

        loadQueryBuf.append(" FROM ");
        loadQueryBuf.append(tableName);
        loadQueryBuf.append(" WHERE ");
        // One equality term per id column, joined by AND; parameters are later bound in idFields
        // order.
        for (int i = 0; i < idFields.length; i++) {
            if (i > 0) {
                loadQueryBuf.append(" AND ");
            }

            loadQueryBuf.append(idFields[i].columnName);
            loadQueryBuf.append(" = ?");
        }

        loadQuery = loadQueryBuf.toString();
    }

    /**
     * With no id class the value of the lone id field is returned as is. Otherwise a new id class
     * instance is made through its no-argument constructor and each id field's value is copied
     * into the same-named field. Reflection failures are rethrown unchecked.
     */
    final Object getId(Object entity) {
        if (idClass == null) {
            try {
                return idFields[0].field.get(entity);

            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            try {
                Object id = idClass.newInstance();
                for (FieldInfo idField : idFields) {
                    idField.idClassField.set(id, idField.field.get(entity));
                }

                return id;

            } catch (InstantiationException ex) {
                throw new RuntimeException(ex);

            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Builds the id as getId does, but from a row laid out like loadQuery, so the cache key can be
     * formed before any entity is built.
     */
    final Object readId(QueryResult row) throws DBException {
        if (idClass == null) {
            return idFields[0].read(row);

        } else {
            try {
                Object id = idClass.newInstance();
                for (FieldInfo idField : idFields) {
                    idField.idClassField.set(id, idField.read(row));
                }

                return id;

            } catch (InstantiationException ex) {
                throw new RuntimeException(ex);

            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Creates an empty entity through the class's no-argument constructor; reflection failures
     * surface as RuntimeException.
     */
    final Object newInstance() {
        try {
            return entityClass.newInstance();

        } catch (InstantiationException ex) {
            throw new RuntimeException(ex);

        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Copies each column of the row, by position, into the matching field of the given entity and
     * returns that same entity.
     */
    final Object load(QueryResult row, Object entity) throws DBException {
        try {
            for (FieldInfo field : fields) {
                field.field.set(entity, field.read(row));
            }

            return entity;

        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    final Object load(QueryResult row) throws DBException {
        return load(row, newInstance());
    }

    /**
     * Runs loadQuery for the id and fills the given entity, or a new one when entity is null, from
     * the first row only; returns null when no row matches. With an id class, each key part is
     * read from the id object and bound at positions 1 to n in idFields order.
     */
    final Object load(Session s, Object id, Object entity) throws DBException {
        try {
            Statement query = s.prepareStatement(loadQuery);

            if (idClass == null) {
                query.setParameter(1, id);

            } else {
                for (int i = 0; i < idFields.length; i++) {
                    query.setParameter(i + 1, idFields[i].idClassField.get(id));
                }
            }

            QueryResult result = null;

            // The result is closed in finally, whether the row was found, was missing or failed to
            // read.
            try {
                result = query.executeQuery();
                if (result.next()) {

                    if (entity == null) {
                        entity = newInstance();
                    }

                    for (FieldInfo fi : fields) {
                        fi.field.set(entity, fi.read(result));
                    }

                    return entity;
                }

                return null;

            } finally {
                if (result != null) {
                    result.close();
                }
            }

        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Same as load, but FOR UPDATE is appended so the database locks the selected row.
     */
    final Object lock(Session s, Object id, Object entity) throws DBException {
        try {
            Statement query = s.prepareStatement(loadQuery + " FOR UPDATE");

            if (idClass == null) {
                query.setParameter(1, id);

            } else {
                for (int i = 0; i < idFields.length; i++) {
                    query.setParameter(i + 1, idFields[i].idClassField.get(id));
                }
            }

            QueryResult result = null;

            try {
                result = query.executeQuery();
                if (result.next()) {
                    if (entity == null) {
                        entity = newInstance();
                    }

                    for (FieldInfo fi : fields) {
                        fi.field.set(entity, fi.read(result));
                    }

                    return entity;
                }

                return null;

            } finally {
                if (result != null) {
                    result.close();
                }
            }

        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Deletes the row whose id columns match, using the same WHERE shape and binding as loadQuery;
     * returns true when at least one row was removed.
     */
    final boolean delete(Session s, Object id) throws DBException {
        StringBuilder queryBuf = new StringBuilder();
        queryBuf.append("DELETE FROM ");
        queryBuf.append(tableName);
        queryBuf.append(" WHERE ");
        for (int i = 0; i < idFields.length; i++) {
            if (i > 0) {
                queryBuf.append(" AND ");
            }

            queryBuf.append(idFields[i].columnName);
            queryBuf.append(" = ?");
        }

        try {
            Statement query = s.prepareStatement(queryBuf.toString());

            if (idClass == null) {
                query.setParameter(1, id);

            } else {
                for (int i = 0; i < idFields.length; i++) {
                    query.setParameter(i + 1, idFields[i].idClassField.get(id));
                }
            }

            return query.executeUpdate() > 0;

        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Inserts every mapped column with one placeholder per field, bound at 1 to n in fields order;
     * for three fields the text is INSERT INTO t (a, b, c ) VALUES (?, ?, ?).
     */
    final void insert(Session s, Object entity) throws DBException {
        try {
            StringBuilder stmtBuf = new StringBuilder();
            stmtBuf.append("INSERT INTO ");
            stmtBuf.append(tableName);
            stmtBuf.append(" (");

            for (int i = 0; i < fields.length; i++) {
                if (i > 0) {
                    stmtBuf.append(", ");
                }
                stmtBuf.append(fields[i].columnName);
            }
            stmtBuf.append(" ) VALUES (");
            for (int i = 0; i < fields.length; i++) {
                if (i > 0) {
                    stmtBuf.append(", ?");
                } else {
                    stmtBuf.append("?");
                }
            }
            stmtBuf.append(")");

            Statement stmt = s.prepareStatement(stmtBuf.toString());
            for (int i = 0; i < fields.length; i++) {
                stmt.setParameter(i + 1, fields[i].field.get(entity));
            }

            stmt.executeUpdate();

        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes every field, key columns included, and matches the row by the entity's current key
     * values. Returns false when no row matched and throws when more than one did.
     */
    final boolean updateEntity(Session s, Object entity) throws DBException {
        try {
            StringBuilder stmtBuf = new StringBuilder();

            stmtBuf.append("UPDATE ");
            stmtBuf.append(tableName);
            stmtBuf.append(" SET ");

            // pn ends at fields.length + 1, the first position after the SET list, where the WHERE
            // parameters start.
            int pn = 1;

            for (int i = 0; i < fields.length; i++) {
                if (i > 0) {
                    stmtBuf.append(", ");
                }

                stmtBuf.append(fields[i].columnName);
                stmtBuf.append(" = ?");
                pn++;
            }

            stmtBuf.append(" WHERE ");

            int idParamOffset = pn;

            for (int i = 0; i < idFields.length; i++) {
                if (i > 0) {
                    stmtBuf.append(" AND ");
                }

                stmtBuf.append(idFields[i].columnName);
                stmtBuf.append(" = ?");
            }

            Statement stmt = s.prepareStatement(stmtBuf.toString());

            // Key parameters are bound while walking fields, which works because idFields keeps
            // the relative order of fields. For fields (id, name, qty) with id as key the text is
            // UPDATE t SET id = ?, name = ?, qty = ? WHERE id = ?, and id is bound at 1 and again
            // at 4.
            int idParamPos = idParamOffset;

            for (int i = 0; i < fields.length; i++) {
                Object value = fields[i].field.get(entity);

                stmt.setParameter(i + 1, value);

                if (fields[i].id) {
                    stmt.setParameter(idParamPos++, value);
                }
            }

            int count = stmt.executeUpdate();
            if (count == 0) {
                return false;
            }

            if (count > 1) {
                throw new IllegalStateException("updated more than one row");
            }

            return true;

        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Like updateEntity, but sets only the named Java fields, in the given order. Parameters run
     * over the named fields first and then over the key fields, whose current values select the
     * row.
     */
    final boolean updateEntityFields(Session s, Object entity, String... fieldNames) throws DBException {
        try {
            Statement stmt = null;

            StringBuilder stmtBuf = new StringBuilder();

            stmtBuf.append("UPDATE ");
            stmtBuf.append(tableName);
            stmtBuf.append(" SET ");

            FieldInfo fields[] = new FieldInfo[fieldNames.length];

            for (int i = 0; i < fieldNames.length; i++) {
                if (i > 0) {
                    stmtBuf.append(", ");
                }

                fields[i] = fieldMap.get(fieldNames[i]);

                stmtBuf.append(fields[i].columnName);
                stmtBuf.append(" = ?");
            }

            stmtBuf.append(" WHERE ");

            for (int i = 0; i < idFields.length; i++) {
                if (i > 0) {
                    stmtBuf.append(" AND ");
                }

                stmtBuf.append(idFields[i].columnName);
                stmtBuf.append(" = ?");
            }

            stmt = s.prepareStatement(stmtBuf.toString());

            int pn = 1;

            for (FieldInfo fi : fields) {
                stmt.setParameter(pn++, fi.field.get(entity));
            }

            for (FieldInfo fi : idFields) {
                stmt.setParameter(pn++, fi.field.get(entity));
            }

            int count = stmt.executeUpdate();
            if (count == 0) {
                return false;
            }

            if (count > 1) {
                throw new IllegalStateException("updated more than one row");
            }

            return true;

        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

}
