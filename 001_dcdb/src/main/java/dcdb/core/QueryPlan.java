/*
 * Describes a query as a tree of plan nodes that can be printed and turned into iterators.
 * createIterator builds the matching QueryIterator for a given QueryContext, and each wrapping
 * node creates its child's iterator first, so one plan can produce fresh iterators for each
 * context. toString appends one line per node and indents children two spaces deeper than their
 * parent.
 */
package dcdb.core;

import dcdb.DatabaseException;

import java.util.ArrayList;
import java.util.List;

public abstract interface QueryPlan {
    
    public QueryIterator createIterator(QueryContext context) throws DatabaseException;
    
    public void toString(StringBuilder buf, String indent);
    
    public static class DummyOnce implements QueryPlan {

        /**
         * The shared instance holds no state, and each call still returns a new one-step iterator.
         */
        public static final DummyOnce INSTANCE = new DummyOnce();
        
        @Override
        public QueryIterator createIterator(QueryContext context) {
            return new QueryIterator.DummyOnce();
        }

        @Override
        public void toString(StringBuilder buf, String indent) {
            buf.append(indent);
            buf.append("ONCE\n");
        }
        
    }
    
    /**
     * Narrows the return type so that Select and ScannerMerger can accept only children whose
     * iterators expose a record handle.
     */
    public static abstract interface Scanner extends QueryPlan {
    
        @Override
        public QueryIterator.Scanner createIterator(QueryContext context) throws DatabaseException;
        
    }
    
    public static class Select implements Scanner {

        final Statement.PredicateListPart predicates;
        final Scanner query;
        
        public Select(Statement.PredicateListPart predicates, Scanner query) {
            this.predicates = predicates;
            this.query = query;
        }

        @Override
        public QueryIterator.Select createIterator(QueryContext context) throws DatabaseException {
            // The child iterator and the matcher are built against the same context, so the
            // matcher reads the rows the child loads.
            return new QueryIterator.Select(context, query.createIterator(context), predicates.createMatcher(context));
        }
        
        /**
         * Exposes the child so the planner can unwrap a filtered scan and reuse its scanner.
         */
        public Scanner getScanner() {
            return query;
        }

        @Override
        public void toString(StringBuilder buf, String indent) {
            buf.append(indent);
            buf.append("SELECT\n");
            this.query.toString(buf, indent + "  ");
        }
        
    }
    
    public static class TableScanner implements Scanner {
        
        private final String tableName;

        public TableScanner(String tableName) {
            this.tableName = tableName;
        }

        @Override
        public QueryIterator.TableScanner createIterator(QueryContext context) {
            // The table name picks the context's QueryRecord that rows are loaded into.
            return new QueryIterator.TableScanner(context, context.getQueryRecord(tableName));
        }

        @Override
        public void toString(StringBuilder buf, String indent) {
            buf.append(indent);
            buf.append("SCAN TABLE ");
            buf.append(tableName);
            buf.append("\n");
        }
    }
    
    public static class IndexKeyScanner implements Scanner {

        final Index index;
        /**
         * The operand on the other side of the equality from the indexed column; column gives the
         * type its value is converted to.
         */
        final Statement.Operand selectOperand;
        final String tableName;
        final Column column;
        
        public IndexKeyScanner(Index index, Column column, Statement.Operand selectOperand, String tableName) {
            this.index = index;
            this.column = column;
            this.selectOperand = selectOperand;
            this.tableName = tableName;
        }

        @Override
        public QueryIterator.Scanner createIterator(QueryContext context) throws DatabaseException {
            // The operand is evaluated once here to choose the iterator kind, and the iterators
            // read it again when they start.
            Statement.ValueRef selectValue = selectOperand.createValueRef(context, column.dataType);
            if (selectValue.get() == null) {
                // a null key is not looked up in the index; fall back to a filtered table scan
                QueryRecord qr = context.getQueryRecord(tableName);
                return new QueryIterator.Select(context, new QueryIterator.TableScanner(context, qr), 
                        new RecordMatcher.SingleMatcher(new Statement.ColumnValueRef(qr, column), Statement.Operator.EQUAL, selectValue));
            }
            // A one-column index needs only a direct key lookup, while wider indexes walk the keys
            // below the first column's entry.
            if (index.columns.length == 1) {
                return new QueryIterator.SimpleIndexKeyScanner(index, context, context.getQueryRecord(tableName), selectValue);
            }
            return new QueryIterator.IndexKeyScanner(index, context, context.getQueryRecord(tableName), selectValue);
        }

        @Override
        public void toString(StringBuilder buf, String indent) {
            buf.append(indent);
            buf.append("SCAN INDEX ");
            buf.append(index.name);
            buf.append(" ON ");
            buf.append(index.table.name);
            buf.append("\n");
        }

    }
    
    public static class ScannerMerger implements Scanner {
        
        private final List<Scanner> scanners = new ArrayList<>();
        
        public ScannerMerger(Scanner... scanners) {
            // The varargs are copied into a list so the planner can add more scanners later.
            for (Scanner s : scanners) {
                this.scanners.add(s);
            }
        }
        
        /**
         * Returns the live list, so changes made through it affect this node.
         */
        public List<Scanner> getScanners() {
            return scanners;
        }
        
        public void addScanner(Scanner s) {
            scanners.add(s);
        }

        @Override
        public QueryIterator.ScannerMerger createIterator(QueryContext qc) throws DatabaseException {
            // Each child gets its own iterator from the same context, in list order, which is the
            // order the merged iterator drains them.
            QueryIterator.Scanner[] scanners = new QueryIterator.Scanner[this.scanners.size()];
            for (int i = 0; i < scanners.length; i++) {
                scanners[i] = this.scanners.get(i).createIterator(qc);
            }
            return new QueryIterator.ScannerMerger(scanners);
        }

        @Override
        public void toString(StringBuilder buf, String indent) {
            buf.append(indent);
            buf.append("MERGE\n");
            indent = indent + "  ";
            for (Scanner s : scanners) {
                s.toString(buf, indent);
            }
        }
    }
    
    public static class Sort implements QueryPlan {

        private final QueryPlan query;
        private final Statement.SortColumn[] columns;

        public Sort(QueryPlan query, Statement.SortColumn[] columns) {
            this.query = query;
            this.columns = columns;
        }

        @Override
        public QueryIterator createIterator(QueryContext context) throws DatabaseException {
            // The input iterator is built first and handed to the sort, which reads all of its
            // rows before yielding any.
            return new QueryIterator.Sort(context, query.createIterator(context), columns);
        }

        @Override
        public void toString(StringBuilder buf, String indent) {
            buf.append(indent);
            buf.append("SORT\n");
            query.toString(buf, indent + "  ");
        }

    }
    
}
