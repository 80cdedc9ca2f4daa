/*
 * Declares the storage back end as nested interfaces. A Storage creates sequences, tables and
 * indexes, reports sizes and counts, and starts storage transactions. Records are reached through
 * Readers, which a table gives out by id or creates within a transaction. A Reader gives out a
 * Writer bound to a transaction. Indexes lead to IndexKey readers or to nested Index levels, and
 * their iterators expose the current key.
 */
package dcdb.core;

import dcdb.DatabaseException;

import java.util.Comparator;
import java.util.Iterator;

public interface Storage {

    Sequence createSequence();

    Table createTable();

    Index createIndex(Comparator... comparator);

    long getObjectSize();

    long getSize();

    long getObjectCount();

    Transaction startTransaction();

    public static interface Sequence {

        long nextValue();

        void setValue(long value);
    }

    public static interface RecordIterator {
        int next(long[] ids);
    }

    public static interface Table {

        RecordIterator records();

        Reader getReader(long id);

        Reader newRecord(Transaction tx);
    }

    public static interface Writer {
        void write(Object object)
                throws DatabaseException;
    }

    public static interface Transaction {

        void finish()
                throws DatabaseException;

        void rollback()
                throws DatabaseException;
    }

    public static interface Reader {

        long getId();

        Object read()
                throws DatabaseException;

        Writer getWriter(Transaction tx);
    }

    public static interface Index {

        IndexKey getKey(Object index);

        IndexKey findKey(Object index);

        IndexKeyIterator findKeysAfter(Object index, boolean inclusive);

        IndexKeyIterator findKeysBefore(Object index, boolean inclusive);

        public Index getIndex(Object index);

        public Index findIndex(Object index);

        public IndexIterator findIndexesAfter(Object index, boolean inclusive);

        public IndexIterator findIndexesBefore(Object index, boolean inclusive);

        IndexKeyIterator keys();

        IndexIterator indexes();

        int compare(Object x0, Object x1);
    }

    /**
     * IndexKey adds nothing to Reader, so an index entry is read and written the same way as a
     * record.
     */
    public static interface IndexKey extends Reader {
    }

    public static interface IndexKeyIterator extends Iterator<IndexKey> {
        Object key();
    }

    public static interface IndexIterator extends Iterator<Index> {
        Object key();
    }
}
