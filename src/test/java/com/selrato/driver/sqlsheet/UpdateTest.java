/*
 * Checks CREATE TABLE and INSERT end to end. Each test connects to a new.xlsx or new.xls that does
 * not yet exist in a temporary folder, creates the accounts table from CREATE, and inspects it
 * with SELECT on the same or a reopened connection. The Parameterized runner repeats every test
 * for both formats, and one test checks that closing writes a file whose format follows the
 * extension.
 */
package com.selrato.driver.sqlsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * CREATE TABLE and INSERT through DriverManager on a new .xlsx and a new .xls file.
 */
@RunWith(Parameterized.class)
public class UpdateTest {

	/**
	 * Four columns, name, balance, opened and active, in this order; the tests address them by
	 * position as well as by name.
	 */
	private static final String CREATE = "create table accounts (name varchar(20), balance double, opened date, active boolean)";

	@Parameters(name = "{0}")
	public static List<String> formats() {
		return Arrays.asList("xlsx", "xls");
	}

	@Parameter
	public String format;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File file() {
		return new File(folder.getRoot(), "new." + format);
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection("jdbc:xls:file:" + file().getPath());
	}

	@Test
	public void createTableAddsAnEmptySheet() throws SQLException {
		Connection connection = connect();
		assertEquals(0, connection.createStatement().executeUpdate(CREATE));
		// The table was created as accounts, so name lookup ignores case; labels take the spelling
		// used in the query, as in ACCOUNTS.opened.
		ResultSet rs = connection.createStatement().executeQuery("select * from ACCOUNTS");
		assertEquals(4, rs.getMetaData().getColumnCount());
		assertEquals("ACCOUNTS.opened", rs.getMetaData().getColumnName(3));
		assertFalse(rs.next());
	}

	@Test
	public void insertWithLiteralValues() throws SQLException {
		Statement statement = connect().createStatement();
		statement.executeUpdate(CREATE);
		// Listed columns may come in any order and case. active is not listed and reads back null,
		// and the literal 30 reads back as 30.0.
		assertEquals(1, statement.executeUpdate("insert into accounts (BALANCE, name) values (30, 'Ann')"));
		// execute returns false for an update, whose count is then read from getUpdateCount.
		assertFalse(statement.execute("insert into accounts values ('Bob', -2.5, null, null)"));
		assertEquals(1, statement.getUpdateCount());
		assertEquals(Arrays.asList("Ann|30.0|null", "Bob|-2.5|null"),
				SelectTest.rows(statement.getConnection(), "select name, balance, active from accounts"));
	}

	@Test
	public void preparedInsertIsWrittenBackAndReadAgain() throws Exception {
		Connection connection = connect();
		connection.createStatement().executeUpdate(CREATE);
		PreparedStatement insert = connection.prepareStatement("insert into accounts values (?, ?, ?, ?)");
		insert.setString(1, "Ann");
		insert.setInt(2, 30);
		insert.setDate(3, Date.valueOf("2021-04-05"));
		insert.setBoolean(4, true);
		insert.executeUpdate();
		// clearParameters drops all four values, so the second row is set from scratch.
		insert.clearParameters();
		insert.setObject(1, "Bob");
		insert.setLong(2, 7L);
		insert.setTimestamp(3, Timestamp.valueOf("2022-01-02 03:04:05"));
		insert.setNull(4, java.sql.Types.BOOLEAN);
		insert.executeUpdate();
		// Only two parameters change; Bob and the null active carry over from the second row,
		// giving Bob|1.5|null|null.
		insert.setDouble(2, 1.5);
		insert.setObject(3, null);
		insert.execute();
		connection.close();
		// Closing wrote the file, and its format follows the extension: .xls gives an HSSF
		// workbook.
		assertEquals(format.equals("xls"), WorkbookFactory.create(file()) instanceof HSSFWorkbook);

		connection = connect();
		ResultSet rs = connection.prepareStatement("select * from accounts").executeQuery();
		assertTrue(rs.next());
		assertEquals("Ann", rs.getString("name"));
		// The int 30 comes back as the Double 30.0, and true as Boolean.TRUE.
		assertEquals(30.0, rs.getObject("balance"));
		assertEquals(Date.valueOf("2021-04-05"), rs.getDate("opened"));
		assertEquals(Boolean.TRUE, rs.getObject("active"));
		assertTrue(rs.next());
		assertEquals(7L, rs.getLong("balance"));
		// The timestamp keeps its time of day.
		assertEquals(Timestamp.valueOf("2022-01-02 03:04:05"), rs.getTimestamp("opened"));
		assertNull(rs.getObject("active"));
		assertTrue(rs.next());
		assertEquals("Bob|1.5|null|null", rs.getString(1) + "|" + rs.getDouble(2) + "|" + rs.getDate(3) + "|" + rs.getString(4));
		assertFalse(rs.next());
		connection.close();
	}

	@Test
	public void badUpdatesAreRefused() throws SQLException {
		Connection connection = connect();
		connection.createStatement().executeUpdate(CREATE);
		// Refused in turn: a second table differing only in case, an unknown table, an unknown
		// column, more values than columns, and a ? marker in a plain statement, which has no
		// parameters.
		String[] refused = { CREATE.replace("accounts", "Accounts"), "insert into nope values ('x')",
				"insert into accounts (name, nope) values ('x', 1)", "insert into accounts (name) values ('x', 1)",
				"insert into accounts (name) values (?)" };
		for (String sql : refused) {
			try {
				connection.createStatement().executeUpdate(sql);
				fail(sql);
			} catch (SQLException expected) {
			}
		}
		PreparedStatement insert = connection.prepareStatement("insert into accounts (name, balance) values (?, ?)");
		insert.setString(1, "Ann");
		try {
			// Parameter 2 was never set, so the insert fails before writing.
			insert.executeUpdate();
			fail("? unset");
		} catch (SQLException expected) {
		}
		// None of the refused updates left a row.
		assertEquals(0, SelectTest.rows(connection, "select * from accounts").size());
	}
}
