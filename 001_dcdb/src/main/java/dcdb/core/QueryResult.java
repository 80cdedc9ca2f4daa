package dcdb.core;

import dcdb.DatabaseException;

/**
 * The database select result. The result must be closed, 
 * normally as soon as possible. 
 */
public class QueryResult {
   private final QueryContext context;
   
   public QueryResult(QueryContext context) {
      this.context = context;
   }
   
   public boolean next() throws DatabaseException {
      return context.next();
   }
   
   public Object[] read(Object row[]) throws DatabaseException {
      return context.getSelectValues(row);
   }
   
   /**
    * Returns null when no rows remain, so callers can loop until null.
    */
   public Object[] next(Object row[]) throws DatabaseException {
      if (context.next()) {
         return context.getSelectValues(row);
      }
      return null;
   }
   
   public void close() {
      context.close();
   }
}
