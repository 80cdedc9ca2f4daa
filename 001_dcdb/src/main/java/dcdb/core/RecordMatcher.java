/*
 * Predicates over the current row, combined as a tree. AndList and OrList stop at the first
 * deciding child, and SingleMatcher compares two value references through one data type. matches
 * takes no argument, so the references must already yield the current row's values.
 */
package dcdb.core;

import dcdb.DatabaseException;

public interface RecordMatcher {
   boolean matches() throws DatabaseException;
   
   public static class AndList implements RecordMatcher {
      private final RecordMatcher[] matchers;
      
      public AndList(RecordMatcher... matchers) {
         this.matchers = matchers;
      }

      @Override
      public boolean matches() throws DatabaseException {
         // Stops at the first false; an empty list matches.
         for (RecordMatcher m : matchers) {
            if (!m.matches()) {
               return false;
            }
         }
         return true;
      }
   }
   
   public static class OrList implements RecordMatcher {
      private final RecordMatcher[] matchers;
      
      public OrList(RecordMatcher... matchers) {
         this.matchers = matchers;
      }

      @Override
      public boolean matches() throws DatabaseException {
         // Stops at the first true; an empty list does not match.
         for (RecordMatcher m : matchers) {
            if (m.matches()) {
               return true;
            }
         }
         return false;
      }
   }
   
   public static class SingleMatcher implements RecordMatcher {
      private final Statement.ValueRef l;
      private final Statement.Operator op;
      private final Statement.ValueRef r;
      private final DataTypeImpl dt;

      public SingleMatcher(Statement.ValueRef l, Statement.Operator op, Statement.ValueRef r) {
         this.l = l;
         this.op = op;
         this.r = r;          
         // The type comes from the left reference, or from the right when the left reports none.
         DataTypeImpl dt = l.getDataType();
         if (dt == null) {
            dt = r.getDataType();
         }
         this.dt = dt;
      }

      @Override
      public boolean matches() throws DatabaseException {
         // The sign of the comparison decides the operator; a result of -1 makes LESS and
         // LESS_OR_EQUAL true and GREATER false.
         final int c = dt.compare(l.get(), r.get());
         switch (op) {
            case EQUAL:
               return c == 0;
            case NOT_EQUAL:
               return c != 0;
            case GREATER:
               return c > 0;
            case LESS:
               return c < 0;
            case GREATER_OR_EQUAL:
               return c >= 0;
            case LESS_OR_EQUAL:
               return c <= 0;
            default:
               throw new AssertionError(op.name());               
         }
      }
   }
}
