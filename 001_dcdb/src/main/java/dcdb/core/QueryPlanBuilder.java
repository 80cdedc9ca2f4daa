/*
 * Turns a table map, a predicate tree and optional sort columns into a QueryPlan. Without
 * predicates the plan scans the first table in the map's key order. With predicates,
 * PredicateParser uses index scans where equality predicates on indexed columns allow it and wraps
 * them in a Select holding the predicates to check on each row. Sort columns put a Sort node on
 * top. Plans with predicates are built only for a single table.
 */
package dcdb.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryPlanBuilder {

    public QueryPlan buildQueryPlan(Map<String, Table> tables, Statement.PredicateListPart predicates, Statement.SortColumn[] sortColumns) {
        QueryPlan plan;
        if (predicates == null) {
            // An empty map makes keySet().iterator().next() throw NoSuchElementException.
            plan = new QueryPlan.TableScanner(tables.keySet().iterator().next());
        } else {
            plan = new PredicateParser(tables).buildPlan(predicates);
        }
        if (sortColumns != null) {
            plan = new QueryPlan.Sort(plan, sortColumns);
        }
        return plan;
    }
    
    private static final class PredicateParser {

        private final Map<String, Table> tables;

        PredicateParser(Map<String, Table> tables) {
            this.tables = tables;
        }

        QueryPlan buildPlan(Statement.PredicateListPart predicates) {
            // More than one table would need a join, which is rejected before any predicate is
            // examined.
            if (tables.size() > 1) {
                throw new UnsupportedOperationException("can't join");
            }
            String tableName = tables.keySet().iterator().next();

            if (predicates instanceof Statement.PredicateList) {
                return getScanner((Statement.PredicateList) predicates, tableName);
            }
            // A lone predicate uses an index scan when it can and a table scan otherwise; the
            // Select keeps the predicate in both cases, so rows are always rechecked.
            QueryPlan.Scanner s = getScanner((Statement.Predicate) predicates, tableName);
            if (s == null) {
                s = new QueryPlan.TableScanner(tableName);
            }
            return new QueryPlan.Select(predicates, s);
        }

        private QueryPlan.Scanner getScanner(Statement.PredicateList pl, String tableName) {
            // Every branch must be covered by a scan, or rows matching only an uncovered branch
            // would never be produced; a single branch without an index turns the whole OR into a
            // filtered table scan.
            if (pl.op == Statement.PredicateList.Operator.OR) {
                QueryPlan.ScannerMerger merger = new QueryPlan.ScannerMerger();
                for (Statement.PredicateListPart pp : pl.parts) {
                    QueryPlan.Scanner scanner;
                    if (pp instanceof Statement.PredicateList) {
                        scanner = getScanner((Statement.PredicateList) pp, tableName);
                    } else {
                        scanner = getScanner((Statement.Predicate) pp, tableName);
                        // A leaf with no usable index forces the fallback at once, and the
                        // remaining branches are not examined.
                        if (scanner == null) {
                            return new QueryPlan.Select(pl, new QueryPlan.TableScanner(tableName));
                        }
                    }
                    // A nested list that itself fell back to a table scan forces the same
                    // fallback, and its inner TableScanner is reused under a Select on this OR.
                    if (scanner instanceof QueryPlan.Select) {
                        QueryPlan.Select select = (QueryPlan.Select) scanner;
                        if (select.getScanner() instanceof QueryPlan.TableScanner) {
                            return new QueryPlan.Select(pl, select.getScanner());
                        }
                    }
                    merger.addScanner(scanner);
                }
                // the merged rows are checked against the whole OR: an index scan may stand for only part of its branch
                return new QueryPlan.Select(pl, merger);
            } else if (pl.op == Statement.PredicateList.Operator.AND) {
                // Only one part drives the scan, and the others are collected in preds and checked
                // on each row it yields. Example: for a = 1 AND b > 2 with an index on a, the
                // first part yields an index scanner and wins, b > 2 gets no scanner and lands in
                // preds, and the result is Select(AND[b > 2], index scan on a).
                QueryPlan.Scanner bestScanner = null;
                Statement.PredicateListPart bestPP = null;
                List<Statement.PredicateListPart> preds = new ArrayList<>(1);

                for (Statement.PredicateListPart pp : pl.parts) {
                    QueryPlan.Scanner scanner;
                    if (pp instanceof Statement.PredicateList) {
                        scanner = getScanner((Statement.PredicateList) pp, tableName);
                    } else {
                        scanner = getScanner((Statement.Predicate) pp, tableName);
                    }
                    // A displaced best part goes back into preds so it is still checked. When the
                    // new winner is a Select from a nested list, its predicate is added to preds
                    // and only its inner scanner is kept.
                    if (isBetterScanner(scanner, bestScanner)) {
                        if (bestPP != null) {
                            preds.add(bestPP);
                        }
                        bestPP = pp;
                        if (scanner instanceof QueryPlan.Select) {
                            QueryPlan.Select select = (QueryPlan.Select) scanner;
                            preds.add(pp);
                            bestScanner = select.getScanner();
                        } else {
                            bestScanner = scanner;
                        }
                    } else {
                        preds.add(pp);
                    }
                }
                // No part produced any scanner, so the whole list is checked over a table scan.
                if (bestScanner == null) {
                    return new QueryPlan.Select(pl, new QueryPlan.TableScanner(tableName));
                }
                return new QueryPlan.Select(new Statement.PredicateList(Statement.PredicateList.Operator.AND, preds), bestScanner);
            }
            // Only OR and AND lists are planned.
            throw new IllegalStateException("unsupported predicate list op");
        }

        /**
         * Ranks the candidates: none never wins, anything beats having none or a table scan, a
         * table scan never replaces anything else, a merger loses to any non-merger, and otherwise
         * the newer candidate wins. A nested list arrives as a Select, which is none of the ranked
         * types, so it replaces an index scanner chosen earlier.
         */
        private boolean isBetterScanner(QueryPlan.Scanner newScanner, QueryPlan.Scanner oldScanner) {
            if (newScanner == null) {
                return false;
            }
            if (oldScanner == null) {
                return true;
            }
            if (oldScanner instanceof QueryPlan.TableScanner) {
                return true;
            }
            if (newScanner instanceof QueryPlan.TableScanner) {
                return false;
            }
            if (oldScanner instanceof QueryPlan.ScannerMerger) {
                return !(newScanner instanceof QueryPlan.ScannerMerger);
            }
            if (newScanner instanceof QueryPlan.ScannerMerger) {
                return false;
            }
            return true;
        }

        private boolean isColumn(Statement.Operand o, String tableName) {
            // Only a column operand qualified with this table's name counts; any other operand
            // does not.
            if (o instanceof Statement.ColumnOperand) {
                Statement.ColumnOperand co = (Statement.ColumnOperand) o;
                return tableName.equals(co.table);
            }
            return false;
        }

        private QueryPlan.Scanner getScanner(Statement.Predicate p, String tableName) {
            boolean l = isColumn(p.l, tableName);
            boolean r = isColumn(p.r, tableName);
            // A comparison between two columns of the table has no constant to look up, so no
            // index is used.
            if (l && r) {
                return null;
            }
            if (l) {
                return getScanner((Statement.ColumnOperand) p.l, p);
            }
            if (r) {
                return getScanner((Statement.ColumnOperand) p.r, p);
            }
            return null;
        }

        private QueryPlan.Scanner getScanner(Statement.ColumnOperand co, Statement.Predicate p) {
            // only equality predicates can use an index key lookup
            if (p.op != Statement.Operator.EQUAL) {
                return null;
            }
            // The index map is keyed by column name, so a column without its own index gets no
            // scanner.
            Table t = tables.get(co.table);
            Index i = t.indexes.get(co.column);
            if (i == null) {
                return null;
            }
            // The identity comparison picks the operand on the side opposite the column as the
            // lookup value.
            return new QueryPlan.IndexKeyScanner(i, co.column, co == p.l ? p.r : p.l, co.table);
        }

    }
}
