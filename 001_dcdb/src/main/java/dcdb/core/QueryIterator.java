/*
 * Runs a query as a chain of pull-style iterators: each call to next advances to the following
 * result row and returns false once none remain, and reset rewinds to the start. The table and
 * index scanners load each candidate row into a shared QueryRecord through setRecord and expose
 * its handle, skipping rows where setRecord returns false. Select wraps a scanner and keeps only
 * the rows its matcher accepts, and ScannerMerger chains several scanners while dropping repeats.
 * Sort drains its input first, then replays the rows in key order by reloading each QueryRecord.
 * Callers read the row from the QueryRecord objects after a true from next and before the
 * following next, since that call overwrites them.
 */
package dcdb.core;

import dcdb.DatabaseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract interface QueryIterator {

    public boolean next() throws DatabaseException;

    public void reset();

    /**
     * Yields exactly one step: true on the first next after construction or reset, false after
     * that, and it loads no record.
     */
    public static class DummyOnce implements QueryIterator {

        private boolean done;

        @Override
        public boolean next() {
            if (done) {
                return false;
            }
            done = true;
            return true;
        }

        @Override
        public void reset() {
            done = false;
        }

    }

    public static abstract interface Scanner extends QueryIterator {

        public RecordHandle getRecordHandle();

    }

    public static class Select implements Scanner {

        private final QueryContext context;
        private final Scanner query;
        private final RecordMatcher matcher;

        public Select(QueryContext context, Scanner query, RecordMatcher matcher) {
            this.context = context;
            this.query = query;
            this.matcher = matcher;
        }

        @Override
        public void reset() {
            query.reset();
        }

        @Override
        public boolean next() throws DatabaseException {
            // The matcher takes no arguments, so it judges the row the inner scanner has just
            // loaded into the shared query records; rejected rows are skipped within the same next
            // call.
            while (query.next()) {
                if (matcher.matches()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public RecordHandle getRecordHandle() {
            return query.getRecordHandle();
        }

    }

    public static class TableScanner implements Scanner {

        private final QueryContext context;
        private final QueryRecord qr;
        private Storage.RecordIterator iterator;

        /**
         * Record ids are read from table storage in batches that fit in rbuf; rpos is the next
         * unread slot and rcount is how many slots the last batch filled.
         */
        private final long[] rbuf = new long[8];
        private int rcount;
        private int rpos;

        public TableScanner(QueryContext context, QueryRecord qr) {
            this.context = context;
            this.qr = qr;
            this.reset();
        }

        @Override
        public void reset() {
            // Opens a new storage iterator over all records of the table; the constructor calls
            // this so next can run without a prior reset.
            this.iterator = qr.rio.table.storage.records();
        }

        @Override
        public RecordHandle getRecordHandle() {
            return qr.getRecordHandle();
        }

        @Override
        public boolean next() throws DatabaseException {
            RecordHandle h;
            do {
                // When the batch is used up another is fetched, and a batch of zero ids means
                // storage is exhausted. Example, if each call fills as much of rbuf as it can:
                // with 10 records the first refill gives 8, the second 2, the third 0, and next
                // returns false.
                if (rpos == rcount) {
                    rpos = 0;
                    rcount = iterator.next(rbuf);
                    if (rcount == 0) {
                        return false;
                    }
                }
                // Each id becomes a storage reader and then the database's shared handle for it,
                // which is read under the cursor; the loop repeats while setRecord refuses the
                // row.
                Storage.Reader r = qr.rio.table.storage.getReader(rbuf[rpos++]);
                h = context.cursor.transaction.session.database.handles.get(r);
            } while (!qr.setRecord(h, h.read(context.cursor)));
            return true;
        }

    }

    /**
     * Serves one-column indexes: the lookup value names a single index key, and next walks only
     * the records stored under that key.
     */
    public static class SimpleIndexKeyScanner implements Scanner {

        private final IndexIO iio;
        private final QueryContext context;
        private final QueryRecord qr;
        private final Statement.ValueRef selectValue;

        private Storage.RecordIterator riterator;
        private final long[] rbuf = new long[1];

        public SimpleIndexKeyScanner(Index index, QueryContext context, QueryRecord qr, Statement.ValueRef selectValue) {
            this.iio = new IndexIO(index);
            this.context = context;
            this.qr = qr;
            this.selectValue = selectValue;
        }

        @Override
        public void reset() {
            // Dropping the record iterator makes the next call look the key up again, using the
            // value selectValue gives at that time.
            this.riterator = null;
        }

        @Override
        public RecordHandle getRecordHandle() {
            return qr.getRecordHandle();
        }

        @Override
        public boolean next() throws DatabaseException {
            if (riterator == null) {
                // The key is looked up lazily on the first next, so the lookup value is read when
                // iteration starts rather than when the scanner is built; an absent key yields no
                // rows.
                Storage.IndexKey ik = iio.index.storage.findKey(selectValue.get());
                if (ik == null) {
                    return false;
                }
                RecordHandle ikh = context.cursor.transaction.session.database.handles.get(ik);
                riterator = iio.records(ikh, context.cursor);
            }
            // rbuf holds one id, so the iterator returns 1 while records remain; records refused
            // by setRecord are skipped.
            while (riterator.next(rbuf) == 1) {
                Storage.Reader r = qr.rio.table.storage.getReader(rbuf[0]);
                RecordHandle rh = context.cursor.transaction.session.database.handles.get(r);
                if (qr.setRecord(rh, rh.read(context.cursor))) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Serves indexes with several columns: only the first column is matched against the lookup
     * value, and every key below that entry is visited, so the index acts as a prefix match.
     */
    public static class IndexKeyScanner implements Scanner {

        private static final Iterator[] EMPTY_ITERATORS = new Iterator[0];

        private final IndexIO iio;
        private final QueryContext context;
        private final QueryRecord qr;
        private final Statement.ValueRef selectValue;
        /**
         * One iterator per level below the first column: the levels before the last walk
         * sub-indexes from indexes(), and the last walks keys from keys(); a null slot means that
         * level is not open yet. For a three-column index, slot 0 iterates the sub-indexes under
         * the entry findIndex returns, and slot 1 iterates the keys of the current sub-index.
         */
        private final Iterator[] iiterators;
        private Storage.RecordIterator riterator;
        private final long[] rbuf = new long[1];

        public IndexKeyScanner(Index index, QueryContext context, QueryRecord qr, Statement.ValueRef selectValue) {
            this.iio = new IndexIO(index);
            this.context = context;
            this.qr = qr;
            this.selectValue = selectValue;
            // With one column there are no levels to walk, so a shared empty array is used and
            // getNextIndexKey does a direct key lookup.
            if (index.columns.length == 1) {
                iiterators = EMPTY_ITERATORS;
            } else {
                iiterators = new Iterator[index.columns.length - 1];
            }
        }

        @Override
        public void reset() {
            riterator = null;
            // Clearing every level makes the next call reopen the walk from findIndex with the
            // current lookup value.
            Arrays.fill(iiterators, null);
        }

        @Override
        public RecordHandle getRecordHandle() {
            return qr.getRecordHandle();
        }

        private Storage.IndexKey getNextIndexKey() throws DatabaseException {
            int kpos = iiterators.length - 1;
            if (kpos == -1) {
                // Without sub-levels, the lookup value names one key directly.
                return iio.index.storage.findKey(selectValue.get());
            }
            // An unopened level is opened from the next sub-index of the level above, which opens
            // its own parents recursively.
            if (iiterators[kpos] == null) {
                Storage.Index pi = getNextIndex(kpos - 1);
                if (pi == null) {
                    return null;
                }
                iiterators[kpos] = pi.keys();
            }
            // Level 0 hangs off the single entry findIndex returns, which cannot advance, so an
            // empty level 0 ends the walk. A deeper level moves its parent on until the parent
            // yields a level with at least one entry.
            if (!iiterators[kpos].hasNext()) {
                if (kpos == 0) {
                    return null;
                }
                do {
                    Storage.Index pi = getNextIndex(kpos - 1);
                    if (pi == null) {
                        return null;
                    }
                    iiterators[kpos] = pi.keys();
                } while (!iiterators[kpos].hasNext());
            }
            return (Storage.IndexKey) iiterators[kpos].next();
        }

        /**
         * Repeats the walk of getNextIndexKey one level up: kpos -1 stands for the entry findIndex
         * returns for the lookup value, and null means the walk is over. For a three-column index,
         * the first key request opens slot 1 by calling this with 0, which fills slot 0 from
         * findIndex(value).indexes() and returns its first sub-index.
         */
        private Storage.Index getNextIndex(int kpos) throws DatabaseException {
            if (kpos == -1) {
                return iio.index.storage.findIndex(selectValue.get());
            }
            if (iiterators[kpos] == null) {
                Storage.Index pi = getNextIndex(kpos - 1);
                if (pi == null) {
                    return null;
                }
                iiterators[kpos] = pi.indexes();
            }
            if (!iiterators[kpos].hasNext()) {
                if (kpos == 0) {
                    return null;
                }
                do {
                    Storage.Index pi = getNextIndex(kpos - 1);
                    if (pi == null) {
                        return null;
                    }
                    iiterators[kpos] = pi.indexes();
                } while (!iiterators[kpos].hasNext());
            }
            return (Storage.Index) iiterators[kpos].next();
        }

        @Override
        public boolean next() throws DatabaseException {
            // Drains the current key's records, skipping rows that setRecord refuses; when they
            // run out it asks getNextIndexKey for another key, and a null key ends the scan.
            while (true) {
                if (riterator != null && riterator.next(rbuf) != 0) {
                    Storage.Reader r = qr.rio.table.storage.getReader(rbuf[0]);
                    RecordHandle rh = context.cursor.transaction.session.database.handles.get(r);
                    if (qr.setRecord(rh, rh.read(context.cursor))) {
                        return true;
                    }
                    continue;
                }
                Storage.IndexKey ik = getNextIndexKey();
                if (ik == null) {
                    return false;
                }
                RecordHandle ikh = context.cursor.transaction.session.database.handles.get(ik);
                riterator = iio.records(ikh, context.cursor);
            }
        }

    }

    public static class ScannerMerger implements Scanner {

        private final Scanner[] scanners;
        private int pos;

        // records already returned, so a record found by several scanners is returned once
        private final Set<RecordHandle> records = new HashSet<>();

        public ScannerMerger(Scanner[] scanners) {
            this.scanners = scanners;
        }

        @Override
        public void reset() {
            pos = 0;
            records.clear();
            for (Scanner s : scanners) {
                s.reset();
            }
        }

        @Override
        public RecordHandle getRecordHandle() {
            // Returns the handle from the scanner that produced the last row, since pos only
            // advances when a scanner is exhausted.
            return scanners[pos].getRecordHandle();
        }

        @Override
        public boolean next() throws DatabaseException {
            // Scanners are drained in array order, and pos only moves forward, so each scanner's
            // rows come out as one block and no scanner is revisited until reset.
            while (pos < scanners.length) {
                if (scanners[pos].next()) {
                    // HashSet.add returns false for a handle already seen, and the loop then pulls
                    // again from the same scanner.
                    if (records.add(scanners[pos].getRecordHandle())) {
                        return true;
                    }
                } else {
                    pos++;
                }
            }
            return false;
        }

    }

    /**
     * Acts as its own comparator, so ordering uses the sort columns held in this instance.
     */
    public static class Sort implements QueryIterator, Comparator<Sort.SortRecord> {

        private final QueryContext context;
        private final QueryIterator query;
        private final SortColumn[] columns;
        private final QueryRecord[] queryRecords;
        private Iterator<SortRecord> records;

        public Sort(QueryContext context, QueryIterator query, Statement.SortColumn[] columns) throws DatabaseException {
            this.context = context;
            this.query = query;
            this.columns = new SortColumn[columns.length];
            for (int i = 0; i < columns.length; i++) {
                this.columns[i] = new SortColumn(columns[i].op.createValueRef(context), columns[i].direction);
            }
            // Every query record of the context is captured for each row, not only those in the
            // sort keys, so a replayed row restores the whole row state. The array fixes the order
            // used both to save and to restore the handles.
            this.queryRecords = new QueryRecord[context.queryRecords.size()];
            int i = 0;
            for (QueryRecord qr : context.queryRecords.values()) {
                queryRecords[i++] = qr;
            }
        }

        @Override
        public void reset() {
            query.reset();
            records = null;
        }

        @Override
        public boolean next() throws DatabaseException {
            // The first next after construction or reset consumes the whole input: each row stores
            // its sort key values and the handle of every query record, and the list is then
            // sorted once.
            if (records == null) {
                ArrayList<SortRecord> records = new ArrayList<>();
                while (query.next()) {
                    // Key values are read now, while the row is loaded, because the next input row
                    // overwrites the query records.
                    Object[] sortKey = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        sortKey[i] = columns[i].read();
                    }
                    RecordHandle[] handles = new RecordHandle[queryRecords.length];
                    for (int i = 0; i < handles.length; i++) {
                        handles[i] = queryRecords[i].getRecordHandle();
                    }
                    records.add(new SortRecord(handles, sortKey));
                }
                // Collections.sort is stable, so rows with equal keys keep their input order.
                Collections.sort(records, this);
                this.records = records.iterator();
            }
            if (records.hasNext()) {
                SortRecord r = records.next();
                // Replaying a row reads each saved handle again under the cursor and loads it back
                // into its query record, so downstream readers find that row's records in place.
                for (int i = 0; i < queryRecords.length; i++) {
                    queryRecords[i].setRecord(r.records[i], r.records[i].read(context.cursor));
                }
                return true;
            }
            return false;
        }

        @Override
        public int compare(SortRecord a, SortRecord b) {
            // Columns are compared in order, and the first difference decides; a descending column
            // negates it. Example: keys (1, 5) and (1, 3) with column 1 DESC tie on column 0; if
            // the data type ranks 5 above 3, c is positive and -c puts (1, 5) first.
            for (int i = 0; i < columns.length; i++) {
                int c = columns[i].vr.getDataType().compare(a.sortKey[i], b.sortKey[i]);
                if (c != 0) {
                    if (columns[i].direction == Statement.Direction.ASC) {
                        return c;
                    } else {
                        return -c;
                    }
                }
            }
            return 0;
        }

        /**
         * One buffered row: the handles run parallel to queryRecords and the key values parallel
         * to columns.
         */
        private static final class SortRecord {

            final RecordHandle[] records;
            final Object[] sortKey;

            SortRecord(RecordHandle[] records, Object[] sortKey) {
                this.records = records;
                this.sortKey = sortKey;
            }

        }

        static final class SortColumn {

            /**
             * The value reference is built from the sort expression, and its data type also
             * supplies the comparison used in compare.
             */
            final Statement.ValueRef vr;
            final Statement.Direction direction;

            SortColumn(Statement.ValueRef vr, Statement.Direction direction) {
                this.vr = vr;
                this.direction = direction;
            }

            public Object read() throws DatabaseException {
                return vr.get();
            }

        }

    }

}
