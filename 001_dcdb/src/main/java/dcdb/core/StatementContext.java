/*
 * Binds named or positional parameters to a parsed statement and runs it against the session's
 * cursor. Each execution builds a fresh QueryContext from the current parameter map, so any
 * parameters set beforehand apply. SELECT statements run through executeQuery, and INSERT, UPDATE
 * and DELETE run through executeUpdate.
 */
package dcdb.core;

import dcdb.DatabaseException;

import java.util.HashMap;
import java.util.Map;

public class StatementContext {

    private final Statement stmt;
    private final Session session;
    private final Map<String, Object> parameters = new HashMap<>();

    public StatementContext(Statement stmt, Session session) {
        this.stmt = stmt;
        this.session = session;
    }

    public int getSelectColumnCount() {
        return stmt.selectColumns.length;
    }

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public void setParameter(int index, Object value) {
        // Positional parameters are stored under "$" plus the index, so index 1 becomes key "$1"
        // in the same map as named parameters.
        parameters.put("$" + index, value);
    }

    private QueryContext createQueryContext()
            throws DatabaseException {
        // The map is kept across executions, so a value stays bound until it is overwritten.
        QueryContext context = new QueryContext(session.getCursor(), stmt, parameters.keySet());
        for (Map.Entry<String, Object> pe : parameters.entrySet())
            context.setBindVariable(pe.getKey(), pe.getValue());
        return context;
    }

    public QueryResult executeQuery()
            throws DatabaseException {
        switch (stmt.type) {
            case SELECT:
                // Unlike executeUpdate, the context is not closed here; it is passed to the
                // QueryResult.
                return new QueryResult(createQueryContext());
            default:
                throw DBAppException.notQueryStmt();
        }
    }

    public int executeUpdate()
            throws DatabaseException {
        QueryContext qc = null;
        try {
            qc = createQueryContext();
            switch (stmt.type) {
                case INSERT:
                    return qc.insert();
                case UPDATE:
                    return qc.update();
                case DELETE:
                    return qc.delete();
                default:
                    throw DBAppException.notUpdateStmt();
            }
        } finally {
            // qc is still null if creating the context threw, so close is only attempted on a
            // context that was built.
            if (qc != null) qc.close();
        }
    }
}
