/*
 * Holds a table's name, storage handle and ordered columns, with lookup by name and the indexes
 * that cover each column. The constructor rejects duplicate column names and collects the
 * variable-size columns in declared order. addIndex then registers an index under its leading
 * column and under every column it contains.
 */
package dcdb.core;

import dcdb.DatabaseException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Table {

    final String name;
    final Storage.Table storage;
    final Column[] columns;
    final Column[] varSizeColumns;
    final Map<String, Column> columnMap = new HashMap<String, Column>();
    final Map<Column, Index> indexes = new HashMap<Column, Index>();
    final Map<Column, Index[]> allIndexes = new HashMap<Column, Index[]>();

    public Table(String name, Storage.Table storage, Column[] columns)
            throws DatabaseException {
        this.name = name;
        this.storage = storage;
        this.columns = columns;
        // Two passes size the array exactly: the first counts variable-size columns, and the
        // second fills them in column order.
        int vsc = 0;
        for (Column c : columns) {
            if (c.variableSize) vsc++;
            if (columnMap.put(c.name, c) != null)
                throw DBAppException.duplicateColumnName(c.name);
        }
        varSizeColumns = new Column[vsc];
        vsc = 0;
        for (Column c : columns)
            if (c.variableSize) varSizeColumns[vsc++] = c;
    }

    public Column getColumn(String name)
            throws DatabaseException {
        Column c = columnMap.get(name);
        if (c == null) throw DBAppException.unknownColumn(this.name, name);
        return c;
    }

    public void addIndex(Index index) {
        // Only the leading column keys this map, so a later index with the same first column
        // replaces the earlier entry here while both stay in allIndexes.
        indexes.put(index.columns[0], index);
        for (Column c : index.columns) {
            Index[] ci = allIndexes.get(c);
            if (ci == null)
                ci = new Index[]{index};
            else {
                // Each added index grows the column's array by one copy.
                ci = Arrays.copyOf(ci, ci.length + 1);
                ci[ci.length - 1] = index;
            }
            allIndexes.put(c, ci);
        }
    }

    /**
     * Adds every index containing c to iset and returns how many there were, counting ones already
     * in the set; a column with no index gives 0.
     */
    public int getColumnIndexes(Column c, Set<Index> iset) {
        Index[] ci = allIndexes.get(c);
        int count = 0;
        if (ci != null) {
            for (Index i : ci) {
                iset.add(i);
                count++;
            }
        }
        return count;
    }
}
