/*
 * Tests of statement lookup, selection, update, batch and stored-procedure calls on the thread's
 * connection. Before each test the table is rebuilt with three rows (1 apple 100, 2 apricot 250, 3
 * banana 300) and committed; after each test uncommitted work is rolled back.
 */
package nga.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import nga.sql.impl.SimpleRDBImpl;

/**
 * XSQL, SQL and RDB against the local MariaDB that db/setup.sh prepares, through the connection of
 * the thread's RDB (SimpleRDBImpl, from the nga.sql.* system properties).
 */
public class SQLTest {
	/**
	 * Statement names follow the '#', as in "nga/sql/item.xml#find-item".
	 */
	private static final String XSQL_FILE = "nga/sql/item.xml#";

	@Before
	public void createTable() throws SQLException {
		Statement st = RDB.getConnection().createStatement();
		st.execute("drop table if exists nga_test_item");
		st.execute("create table nga_test_item (id int primary key, name varchar(50), price int)");
		st.execute("insert into nga_test_item values (1, 'apple', 100), (2, 'apricot', 250), (3, 'banana', 300)");
		st.execute("drop procedure if exists nga_test_add");
		st.execute("create procedure nga_test_add(in a int, in b int, out total int) set total = a + b");
		st.close();
		// Committing keeps the fresh table and procedure even though close() rolls back
		// afterwards.
		RDB.commit();
	}

	@After
	public void close() {
		// Discards whatever the test left uncommitted, then destroys the thread's RDB.
		RDB.rollback();
		RDB.destroy();
	}

	private static List<Item> find(Item condition) throws SQLException {
		return XSQL.find(XSQL_FILE + "find-item", condition);
	}

	/**
	 * Joins names with commas, giving "" for an empty list.
	 */
	private static String names(List<Item> items) {
		StringBuilder sb = new StringBuilder();
		for (Item item : items) {
			sb.append(sb.length() == 0 ? "" : ",").append(item.getName());
		}
		return sb.toString();
	}

	@Test
	public void selectDropsConditionsWithEmptyParameters() throws SQLException {
		assertEquals("apple,apricot,banana", names(find(new Item())));
		// Name "ap" gives apple and apricot; banana fails the prefix.
		assertEquals("apple,apricot", names(find(new Item(null, "ap", null))));
		Item condition = new Item(null, "ap", null);
		condition.setMinPrice(200);
		// Adding minPrice 200 leaves only apricot, price 250.
		assertEquals("apricot", names(find(condition)));
		assertEquals("apricot", names(XSQL.<Item>find(XSQL_FILE + "find-from-price", condition)));
		condition.setId(3);
		// With id 3 set as well, row 3 (banana) comes back next to apricot.
		assertEquals("apricot,banana", names(find(condition)));
		Item row = find(new Item(null, "ban", null)).get(0);
		assertEquals(Integer.valueOf(3), row.getId());
		assertEquals(Integer.valueOf(300), row.getPrice());

		// A fragment with no field is kept; one with text after its field is dropped only when the field is empty.
		Connection con = RDB.getConnection();
		String select = "select id, name, price from nga_test_item";
		// "price > 200" has no field, so it stays: apricot (250) and banana (300).
		assertEquals("apricot,banana", names(SQL.createSelecter(con, Item.class, select, new Item()).and("price > 200").find()));
		// An empty name counts as empty, so the like fragment is dropped and all three rows
		// return.
		assertEquals("apple,apricot,banana", names(SQL.createSelecter(con, Item.class, select, new Item(null, "", null))
			.and("(name like @name%@)").find()));
		// Name "b" binds as "b%" and matches only banana.
		assertEquals("banana", names(SQL.createSelecter(con, Item.class, select, new Item(null, "b", null))
			.and("(name like @name%@)").find()));
	}

	/**
	 * count() ignores maxRows; isExceeded is true only when more rows exist than the limit, so a
	 * limit of 2 on three rows is exceeded and a limit of 3 is not.
	 */
	@Test
	public void countAndMaxRows() throws SQLException {
		Selecter<Item> selecter = XSQL.createSelecter(XSQL_FILE + "find-item", new Item());
		assertEquals(3, selecter.count());
		selecter.setMaxRows(2);
		assertEquals("apple,apricot", names(selecter.find()));
		assertTrue(selecter.isExceeded());
		selecter.setMaxRows(3);
		assertEquals(3, selecter.find().size());
		assertFalse(selecter.isExceeded());
	}

	@Test
	public void updateAndCall() throws SQLException {
		// One row updated: row 1's price goes from 100 to 120.
		assertEquals(1, XSQL.execute(XSQL_FILE + "update-price", new Item(1, null, 120)));
		assertEquals(Integer.valueOf(120), find(new Item(1, null, null)).get(0).getPrice());

		Item sum = new Item(2, null, 40);
		XSQL.call(XSQL_FILE + "add", sum);
		// The procedure returns 2 + 40 = 42 through the out parameter, which lands in minPrice.
		assertEquals(Integer.valueOf(42), sum.getMinPrice());
	}

	@Test
	public void batchOfOneAndOfSeveralRows() throws SQLException {
		// One row in gives an array of one count; three rows give three counts, so the table holds
		// 3 + 1 + 3 = 7 rows.
		assertArrayEquals(new int[] {1},
			XSQL.execute(XSQL_FILE + "insert-item", Collections.singletonList(new Item(4, "cherry", 10))));
		assertEquals(3, XSQL.execute(XSQL_FILE + "insert-item", Arrays.asList(new Item(5, "date", 20), new Item(6, "fig", 30),
			new Item(7, "grape", 40))).length);
		assertEquals(7, XSQL.createSelecter(XSQL_FILE + "find-item", new Item()).count());

		// The same through an Updater, flushed in batches of two.
		Updater updater = SQL.createUpdater("insert into nga_test_item (id, name, price) values (@id@, @name@, @price@)");
		updater.setBatchSize(2);
		for (int id = 8; id <= 12; id++) {
			updater.addBatch(new Item(id, "item" + id, id));
		}
		// Five rows with batch size 2: the returned array still has one count per row added,
		// including rows already flushed, and the table reaches 7 + 5 = 12.
		assertEquals(5, updater.executeBatch().length);
		assertEquals(12, XSQL.createSelecter(XSQL_FILE + "find-item", new Item()).count());
		updater.addBatch(new Item(13, "item13", 13));
		// Counts start over after executeBatch, so the next call returns only the one new row.
		assertEquals(1, updater.executeBatch().length);

		// Without a batch size, every row added is sent at executeBatch.
		updater = SQL.createUpdater("insert into nga_test_item (id, name, price) values (@id@, @name@, @price@)");
		// Nothing added yields an empty array, not an error.
		assertEquals(0, updater.executeBatch().length);
		updater.addBatch(new Item(14, "item14", 14));
		updater.addBatch(new Item(15, "item15", 15));
		assertEquals(2, updater.executeBatch().length);
		// 13 + 2 = 15 rows.
		assertEquals(15, XSQL.createSelecter(XSQL_FILE + "find-item", new Item()).count());
	}

	@Test
	public void duplicateKeyIsDuplicatedException() throws SQLException {
		try {
			XSQL.execute(XSQL_FILE + "insert-item", new Item(1, "again", 1));
			fail();
		} catch (DuplicatedException e) {
			// The key clash on id 1 is reported as DuplicatedException with SQLState 23000.
			assertEquals("23000", e.getSQLState());
		}
		try {
			// A clash on the second row of a batch (id 2) also surfaces as DuplicatedException.
			XSQL.execute(XSQL_FILE + "insert-item", Arrays.asList(new Item(20, "new", 1), new Item(2, "again", 1)));
			fail();
		} catch (DuplicatedException e) {
			assertEquals("23000", e.getSQLState());
		}
	}

	@Test
	public void selecterAndCallerFromSQL() throws SQLException {
		Connection con = RDB.getConnection();
		Item condition = new Item(null, "a", null);
		Selecter<Item> selecter = SQL.createSelecter(con, Item.class, "select id, name from nga_test_item", condition);
		// Name "a" binds as "a%" (apple, apricot); minPrice is null, so the price fragment is
		// dropped; "order by id" is appended as is.
		assertEquals("apple,apricot", names(selecter.and("name like @name%@").and("price < @minPrice@").add("order by id").find()));
		// A SQL with its own WHERE is joined with AND; a wildcard on a number binds its text.
		assertEquals("banana", names(SQL.createSelecter(con, Item.class, "select id, name from nga_test_item where price > 200",
			new Item(null, "b", null)).and("name like @name%@").find()));
		// Id 3 binds as the text "3%", matching only row 3.
		assertEquals("banana", names(SQL.createSelecter(con, Item.class, "select id, name from nga_test_item", new Item(3, null, null))
			.and("id like @id%@").find()));

		Item sum = new Item(1, null, 2);
		// @!minPrice@ marks the out parameter: 1 + 2 = 3 is written back into minPrice.
		SQL.createCaller(con, "{call nga_test_add(@id@, @price@, @!minPrice@)}").call(sum);
		assertEquals(Integer.valueOf(3), sum.getMinPrice());
	}

	/**
	 * Row 30 is rolled back and row 31 committed, so a separate connection must see exactly one
	 * row with id 30 or more, and that row is 31.
	 */
	@Test
	public void commitAndRollback() throws SQLException {
		RDB.begin();
		XSQL.execute(XSQL_FILE + "insert-item", new Item(30, "rolled back", 1));
		RDB.rollback();
		RDB.begin();
		XSQL.execute(XSQL_FILE + "insert-item", new Item(31, "committed", 1));
		RDB.commit();

		Connection other = DriverManager.getConnection(System.getProperty(SimpleRDBImpl.URL),
			System.getProperty(SimpleRDBImpl.USER), System.getProperty(SimpleRDBImpl.PASSWORD));
		try {
			ResultSet rs = other.createStatement().executeQuery("select id from nga_test_item where id >= 30");
			assertTrue(rs.next());
			assertEquals(31, rs.getInt(1));
			assertFalse(rs.next());
		} finally {
			other.close();
		}
	}
}
