/*
 * Exercises SQL statements prepared through a Session against an in-memory Database: WHERE with
 * AND, OR and parentheses, ORDER BY, UPDATE and DELETE of keys under a unique index, NULL handling
 * and case-insensitive names. setUp builds a new DIVER table with three committed rows before each
 * test, so every test starts from Anna (PK 1, GRP 10), Bea (PK 2, GRP 10) and Cecilia (PK 3, GRP
 * 20). The insert and names helpers hold the prepare, bind and execute steps that the tests share.
 */
package dcdb.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import dcdb.ColumnDef;
import dcdb.ColumnType;
import dcdb.DataType;
import dcdb.DatabaseException;
import dcdb.IndexColumnDef;
import dcdb.core.mem.MemStorage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;

public class StatementTest {

	private Session session;

	@Before
	public void setUp() throws DatabaseException {
		Database db = new Database(new MemStorage(8));
		db.createTable("DIVER", new ColumnDef("PK", ColumnType.INTEGER, false),
				new ColumnDef("NAME", new ColumnType(DataType.VARCHAR, 40), true),
				new ColumnDef("GRP", ColumnType.INTEGER, true));
		// The unique index on PK is what makes the duplicate-key tests below fail with
		// DatabaseException.
		db.createIndex("DIVER_PK", true, "DIVER", new IndexColumnDef("PK"));
		session = db.newSession();
		insert(1, "Anna", 10);
		insert(2, "Bea", 10);
		insert(3, "Cecilia", 20);
		// Committing here means a rollback inside a test returns to these three rows rather than
		// to an empty table.
		session.commit();
	}

	private void insert(int pk, String name, int grp) throws DatabaseException {
		StatementContext st = session.prepareStatement("INSERT INTO DIVER (PK, NAME, GRP) VALUES (?, ?, ?)");
		st.setParameter(1, pk);
		st.setParameter(2, name);
		st.setParameter(3, grp);
		// Each insert must report exactly one affected row, so a wrong count fails the test at the
		// insert rather than at a later query.
		assertEquals(1, st.executeUpdate());
	}

	private List<Object> names(String sql, Object... params) throws DatabaseException {
		StatementContext st = session.prepareStatement(sql);
		// Parameters are numbered from 1, so params[0] binds the first question mark.
		for (int i = 0; i < params.length; i++)
			st.setParameter(i + 1, params[i]);
		QueryResult r = st.executeQuery();
		List<Object> names = new ArrayList<>();
		Object[] row;
		// The buffer holds one column, the first selected one; next returns null when no rows
		// remain, which ends the loop.
		while ((row = r.next(new Object[1])) != null)
			names.add(row[0]);
		r.close();
		return names;
	}

	@Test
	public void selectsWithAndOr() throws DatabaseException {
		assertEquals(List.of("Bea"), names("SELECT NAME FROM DIVER WHERE GRP = ? AND PK = ?", 10, 2));
		assertEquals(List.of("Anna", "Cecilia"),
				names("SELECT NAME FROM DIVER WHERE PK = ? OR PK = ? ORDER BY NAME", 3, 1));
		assertEquals(List.of("Anna", "Cecilia"),
				names("SELECT NAME FROM DIVER WHERE (GRP = ? AND PK = ?) OR GRP = ? ORDER BY NAME", 10, 1, 20));
	}

	@Test
	public void andBindsStrongerThanOrAndOrderNeedsNoWhere() throws DatabaseException {
		// AND binds first, so this reads PK = 1 OR (PK = 2 AND GRP = 20); Bea has GRP 10, which
		// leaves only Anna.
		assertEquals(List.of("Anna"), names("SELECT NAME FROM DIVER WHERE PK = ? OR PK = ? AND GRP = ? ORDER BY NAME", 1, 2, 20));
		assertEquals(List.of("Anna", "Bea"),
				names("SELECT NAME FROM DIVER WHERE PK = ? OR (PK = ? AND GRP = ?) ORDER BY NAME", 1, 2, 10));
		assertEquals(List.of("Cecilia"),
				names("SELECT NAME FROM DIVER WHERE PK = ? OR (PK = ? OR PK = ?) AND GRP = ? ORDER BY NAME", 3, 1, 2, 20));
		// ORDER BY may name the column through the table alias D and sort descending without a
		// WHERE clause.
		assertEquals(List.of("Cecilia", "Bea", "Anna"), names("SELECT NAME FROM DIVER D ORDER BY D.NAME DESC"));
		assertEquals(3, names("SELECT NAME FROM DIVER FOR UPDATE").size());
	}

	@Test
	public void notNullColumnsKeepOtherColumnsNulls() throws DatabaseException {
		insert(4, null, 30);
		// The row inserted above has a NULL NAME; moving its key to 8 must leave NAME NULL rather
		// than filling it.
		StatementContext up = session.prepareStatement("UPDATE DIVER SET PK = ? WHERE PK = ?");
		up.setParameter(1, 8);
		up.setParameter(2, 4);
		assertEquals(1, up.executeUpdate());
		assertEquals(Collections.singletonList(null), names("SELECT NAME FROM DIVER WHERE PK = ?", 8));
		Database db = new Database(new MemStorage(8));
		ColumnDef[] cds = new ColumnDef[9];
		for (int i = 0; i < 8; i++)
			cds[i] = new ColumnDef("N" + i, ColumnType.BIGINT, true);
		cds[8] = new ColumnDef("K", ColumnType.INTEGER, false);
		db.createTable("T8", cds);
		session = db.newSession();
		// Only N0 and K are given, so N1 to N7 stay NULL while the non-null K follows eight
		// nullable columns.
		StatementContext st = session.prepareStatement("INSERT INTO T8 (N0, K) VALUES (?, ?)");
		st.setParameter(1, -1L);
		st.setParameter(2, 5);
		assertEquals(1, st.executeUpdate());
		assertEquals(List.of(-1L), names("SELECT N0 FROM T8"));
	}

	@Test
	public void namesWithAnIWorkInATurkishLocale() throws DatabaseException {
		Locale saved = Locale.getDefault();
		// In the Turkish locale the upper case of 'i' is a dotted capital I, so a lookup that
		// changed case with the default locale would fail to match "competition" to "Competition".
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			Database db = new Database(new MemStorage(8));
			db.createTable("Competition", new ColumnDef("pk", ColumnType.INTEGER, false));
			session = db.newSession();
			assertEquals(1, session.prepareStatement("INSERT INTO competition (pk) VALUES (1)").executeUpdate());
			assertEquals(List.of(1), names("SELECT competition.pk FROM competition WHERE pk = 1"));
		} finally {
			// The default locale is JVM-wide, so it is restored even when an assertion fails,
			// which keeps other tests unaffected.
			Locale.setDefault(saved);
		}
	}

	@Test
	public void updateMovesUniqueKey() throws DatabaseException {
		StatementContext st = session.prepareStatement("UPDATE DIVER SET PK = ? WHERE PK = ?");
		st.setParameter(1, 7);
		st.setParameter(2, 2);
		assertEquals(1, st.executeUpdate());
		session.commit();
		assertEquals(List.of("Bea"), names("SELECT NAME FROM DIVER WHERE PK = ?", 7));
		assertEquals(List.of(), names("SELECT NAME FROM DIVER WHERE PK = ?", 2));
		try {
			// Key 7 belongs to Bea after the committed update, so this insert must be refused; the
			// rollback then clears the failed statement.
			insert(7, "Doris", 30);
			fail("duplicate key accepted");
		} catch (DatabaseException ex) {
			session.rollback();
		}
		StatementContext del = session.prepareStatement("DELETE FROM DIVER WHERE PK = ?");
		del.setParameter(1, 7);
		assertEquals(1, del.executeUpdate());
		session.commit();
		// After Bea is deleted, GRP > 0 matches the two remaining rows.
		assertArrayEquals(new Object[] { "Anna", "Cecilia" },
				names("SELECT NAME FROM DIVER WHERE GRP > ? ORDER BY NAME", 0).toArray());
	}

	@Test
	public void updateToTakenKeyIsRefused() throws DatabaseException {
		StatementContext st = session.prepareStatement("UPDATE DIVER SET PK = ? WHERE PK = ?");
		st.setParameter(1, 1);
		st.setParameter(2, 3);
		try {
			st.executeUpdate();
			fail("duplicate key accepted");
		} catch (DatabaseException ex) {
			session.rollback();
		}
		// The refused update must leave Cecilia at key 3 after the rollback.
		assertEquals(List.of("Cecilia"), names("SELECT NAME FROM DIVER WHERE PK = ?", 3));
	}
}
