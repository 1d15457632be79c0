/*
 * Checks SELECT end to end through DriverManager. Before each test a new workbook of the chosen
 * format is filled, written to a temporary file and opened with a jdbc:xls:file: URL, and the
 * connection is closed after the test. The Parameterized runner runs every test once per entry of
 * formats, with format set before open runs. Most checks compare the output of the rows helper,
 * which joins each row's getString values with |, against expected lists; numbers come back as
 * doubles, so counts read like 2.0, and absent cells read as null.
 */
package com.selrato.driver.sqlsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import com.selrato.driver.sqlsheet.imp.std.XlsDriver;

/**
 * SELECT through DriverManager on a workbook with the sheets staff(name, dept, salary, hired),
 * depts(code, title) and items(a, b, n), once as .xlsx and once as .xls.
 */
@RunWith(Parameterized.class)
public class SelectTest {

	@Parameters(name = "{0}")
	public static List<String> formats() {
		return Arrays.asList("xlsx", "xls");
	}

	@Parameter
	public String format;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Connection connection;

	@Before
	public void open() throws Exception {
		Workbook workbook = format.equals("xls") ? new HSSFWorkbook() : new XSSFWorkbook();
		CellStyle date = workbook.createCellStyle();
		// POI keeps dates as serial numbers, so without a date format the cell would read as a
		// plain number.
		date.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
		// Cid has no hired cell and Dee no salary cell; the null, is null and count(salary) cases
		// below rely on these gaps.
		Object[][] staff = { { "name", "dept", "salary", "hired" },
				{ "Ann", "IT", 100.0, Date.valueOf("2000-01-05") },
				{ "Bob", "HR", 80.0, Date.valueOf("2010-06-01") },
				{ "Cid", "IT", 120.0, null },
				{ "Dee", "OPS", null, Date.valueOf("2020-03-03") } };
		Object[][] depts = { { "code", "title" }, { "IT", "Tech" }, { "HR", "People" } };
		// Two (a, b) pairs each appear once with a blank n and once with a number, so grouping by
		// a and b gives two groups of two.
		Object[][] items = { { "a", "b", "n" }, { "x", "yz", null }, { "xy", "z", null }, { "x", "yz", -3.0 },
				{ "xy", "z", 2.0 } };
		fill(workbook.createSheet("staff"), staff, date);
		fill(workbook.createSheet("depts"), depts, date);
		fill(workbook.createSheet("items"), items, date);
		File file = folder.newFile("data." + format);
		try (OutputStream out = new FileOutputStream(file)) {
			workbook.write(out);
		}
		connection = DriverManager.getConnection("jdbc:xls:file:" + file.getPath());
	}

	/**
	 * A null leaves the cell out, as a blank cell in a spreadsheet.
	 */
	private static void fill(Sheet sheet, Object[][] rows, CellStyle date) {
		for (int i = 0; i < rows.length; i++) {
			Row row = sheet.createRow(i);
			// Column j of rows[i] goes to cell j of row i, so the header array becomes row 0.
			for (int j = 0; j < rows[i].length; j++) {
				Object value = rows[i][j];
				if (value instanceof String) {
					row.createCell(j).setCellValue((String) value);
				} else if (value instanceof Double) {
					row.createCell(j).setCellValue((Double) value);
				} else if (value != null) {
					row.createCell(j).setCellValue((Date) value);
					row.getCell(j).setCellStyle(date);
				}
			}
		}
	}

	@After
	public void close() throws SQLException {
		connection.close();
	}

	/**
	 * Each row's values by getString, joined by |.
	 */
	static List<String> rows(Connection connection, String sql) throws SQLException {
		ResultSet rs = connection.createStatement().executeQuery(sql);
		int columns = rs.getMetaData().getColumnCount();
		List<String> rows = new ArrayList<String>();
		while (rs.next()) {
			// String.valueOf turns a null first value into the text null, the same way
			// StringBuilder.append writes later nulls.
			StringBuilder row = new StringBuilder(String.valueOf(rs.getString(1)));
			for (int i = 2; i <= columns; i++) {
				row.append('|').append(rs.getString(i));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	private List<String> rows(String sql) throws SQLException {
		return rows(connection, sql);
	}

	private void assertFails(String sql) {
		try {
			rows(sql);
			// Reached only if the query threw no SQLException, which makes the test fail.
			fail(sql);
		} catch (SQLException expected) {
		}
	}

	@Test
	public void selectStarReadsEveryRowByIndexAndLabel() throws SQLException {
		Statement statement = connection.createStatement();
		assertTrue(statement.execute("select * from staff"));
		ResultSet rs = statement.getResultSet();
		assertEquals(4, rs.getMetaData().getColumnCount());
		// Labels carry the sheet name, yet getString and getInt below find columns by the bare
		// name.
		assertEquals("staff.name", rs.getMetaData().getColumnLabel(1));
		assertTrue(rs.next());
		assertEquals("Ann", rs.getString(1));
		assertEquals("IT", rs.getString("dept"));
		assertEquals(100, rs.getInt("salary"));
		assertEquals(Date.valueOf("2000-01-05"), rs.getDate("hired"));
		assertTrue(rs.next());
		assertTrue(rs.next());
		// Cid's hired cell is absent, so getDate gives null and wasNull reports it.
		assertNull(rs.getDate(4));
		assertTrue(rs.wasNull());
		assertTrue(rs.next());
		assertEquals("Dee", rs.getObject("name"));
		assertNull(rs.getObject("salary"));
		assertFalse(rs.next());
	}

	@Test
	public void projectionWithAliasArithmeticFunctionsAndCase() throws SQLException {
		// Traced for Ann: 100 * 2 + 1 = 201.0, ucase gives IT, len of Ann is 3.0, %yyyy gives
		// 2000, and IT maps to tech. Dee's missing salary makes pay null, and Cid's missing hire
		// date gives null.
		assertEquals(Arrays.asList("Ann|201.0|IT|3.0|2000|tech", "Bob|161.0|HR|3.0|2010|other",
				"Cid|241.0|IT|3.0|null|tech", "Dee|null|OPS|3.0|2020|other"),
				rows("select name as who, salary * 2 + 1 as pay, ucase(dept), len(name),"
						+ " date_format(hired, '%yyyy'), case dept when 'IT' then 'tech' else 'other' end"
						+ " from staff"));
		Locale locale = Locale.getDefault();
		// Runs under a locale that writes decimals with a comma, to check that results still use a
		// point: 100 / 3 rounds to 33.3 and 120 / 3 to 40.0. The finally block restores the
		// default so other tests keep it.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(Arrays.asList("33.3", "40.0"), rows("select round(salary / 3, 1) from staff where salary > 90"));
		} finally {
			Locale.setDefault(locale);
		}
		// ucase of a number yields its text, 100.0; mid(dept, 1, 3) skips the first character and
		// stops at the end, so IT gives T and OPS gives PS; rounding to 0 places keeps the .0.
		assertEquals(Arrays.asList("100.0|T|100.0", "80.0|R|80.0", "120.0|T|120.0", "null|PS|null"),
				rows("select ucase(salary), mid(dept, 1, 3), round(salary, 0) from staff"));
		ResultSet rs = connection.createStatement().executeQuery("select salary - 20 as net from staff");
		rs.next();
		assertEquals(80.0, rs.getDouble("net"), 0);
	}

	@Test
	public void whereComparesCombinesAndNegates() throws SQLException {
		// between includes both ends (Ann at 100, Bob at 80). In like, _ matches one character and
		// a dot is literal, so 'A.%' finds nothing, and like on salary matches the text 100.0 and
		// 120.0. Dee's null salary fails every comparison except is null.
		String[][] cases = { { "dept = 'IT'", "[Ann, Cid]" }, { "dept <> 'IT'", "[Bob, Dee]" },
				{ "salary < 100", "[Bob]" }, { "salary > 90", "[Ann, Cid]" },
				{ "salary between 80 and 100", "[Ann, Bob]" }, { "dept in ('HR', 'OPS')", "[Bob, Dee]" },
				{ "name like 'C%'", "[Cid]" }, { "hired is null", "[Cid]" },
				{ "salary is not null", "[Ann, Bob, Cid]" }, { "dept = 'IT' and salary > 100", "[Cid]" },
				{ "dept = 'HR' or salary is null", "[Bob, Dee]" }, { "not (dept = 'IT')", "[Bob, Dee]" },
				{ "90 < salary", "[Ann, Cid]" }, { "dept like '___'", "[Dee]" }, { "name like 'A.%'", "[]" },
				{ "salary like '1%'", "[Ann, Cid]" } };
		for (String[] c : cases) {
			assertEquals(c[0], c[1], rows("select name from staff where " + c[0]).toString());
		}
	}

	@Test
	public void notFormsInvertTheirPredicate() throws SQLException {
		// Null is excluded from both a predicate and its negation: Dee has no salary, so salary
		// not between 90 and 110 keeps only Bob at 80 and Cid at 120.
		String[][] cases = { { "dept not in ('IT')", "[Bob, Dee]" },
				{ "name not like 'A%'", "[Bob, Cid, Dee]" },
				{ "salary not between 90 and 110", "[Bob, Cid]" }, { "not dept = 'IT'", "[Bob, Dee]" } };
		for (String[] c : cases) {
			assertEquals(c[0], c[1], rows("select name from staff where " + c[0]).toString());
		}
	}

	@Test
	public void groupByAggregatesAndHaving() throws SQLException {
		// Groups follow first appearance, IT before HR, and the where clause drops Dee, so there
		// is no OPS group. For IT: count 2, sum 100 + 120 = 220, avg 110.
		assertEquals(Arrays.asList("IT|2.0|220.0|110.0|100.0|120.0", "HR|1.0|80.0|80.0|80.0|80.0"),
				rows("select dept, count(*) as n, sum(salary), avg(salary), min(salary), max(salary)"
						+ " from staff where salary is not null group by dept"));
		// having may name the select alias n; HR and OPS, each with a count of 1, are filtered
		// out.
		assertEquals(Arrays.asList("IT|2.0"),
				rows("select dept, count(*) as n from staff group by dept having n > 1"));
		// min and max skip the nulls in n, but count(*) counts those rows, so x|yz has two rows
		// and min and max of -3.0.
		assertEquals(Arrays.asList("x|yz|2.0|-3.0|-3.0", "xy|z|2.0|2.0|2.0"),
				rows("select a, b, count(*), min(n), max(n) from items group by a, b"));
		// Grouping by salary alone gives one row per distinct value, null included, in
		// first-appearance order.
		assertEquals(Arrays.asList("200.0", "160.0", "240.0", "null"), rows("select salary * 2 from staff group by salary"));
	}

	@Test
	public void aggregatesWithoutGroupByGiveOneRow() throws SQLException {
		// count(salary) skips Dee's absent salary: 4 rows but 3 values.
		assertEquals(Arrays.asList("4.0|3.0"), rows("select count(*), count(salary) from staff"));
		// avg is (100 + 80 + 120) / 3 = 100.0.
		assertEquals(Arrays.asList("120.0|80.0|100.0"),
				rows("select max(salary), min(salary), avg(salary) from staff where salary is not null"));
		// A plain column beside an aggregate without group by is refused.
		assertFails("select name, count(*) from staff");
	}

	@Test
	public void distinctOrderByAndLimit() throws SQLException {
		// distinct keeps first-appearance order.
		assertEquals(Arrays.asList("IT", "HR", "OPS"), rows("select distinct dept from staff"));
		assertEquals(Arrays.asList("HR|Bob", "IT|Cid", "IT|Ann", "OPS|Dee"),
				rows("select dept, name from staff order by dept asc, name desc"));
		// Nulls sort after numbers, and ties on n are broken by a: -3.0, then 2.0, then x and xy
		// with null.
		assertEquals(Arrays.asList("x|-3.0", "xy|2.0", "x|null", "xy|null"), rows("select a, n from items order by n, a"));
		assertEquals(Arrays.asList("Ann", "Bob"), rows("select name from staff limit 2"));
		// offset skips Ann, and limit then takes two rows.
		assertEquals(Arrays.asList("Bob", "Cid"), rows("select name from staff limit 2 offset 1"));
	}

	@Test
	public void innerJoins() throws SQLException {
		// Dee's OPS has no row in depts, so the inner join drops her.
		assertEquals(Arrays.asList("Ann|Tech", "Bob|People", "Cid|Tech"),
				rows("select s.name, d.title from staff s join depts d on s.dept = d.code"));
		assertEquals(Arrays.asList("Ann|Tech", "Cid|Tech"), rows("select staff.name, depts.title from staff, depts"
				+ " where staff.dept = depts.code and staff.salary > 90"));
	}

	@Test
	public void unknownNamesAndStatementsAreRefused() throws SQLException {
		assertFails("select * from nope");
		assertFails("select nope from staff");
		assertFails("select name from staff where nope = 1");
		ResultSet rs = connection.createStatement().executeQuery("select name from staff");
		rs.next();
		try {
			rs.getString("nope");
			fail("unknown label");
		} catch (SQLException expected) {
		}
		try {
			// update is not implemented and has to fail with the narrower
			// SQLFeatureNotSupportedException.
			connection.createStatement().executeUpdate("update staff set salary = 1");
			fail("update");
		} catch (SQLFeatureNotSupportedException expected) {
		}
		// A URL of another scheme gets null from connect, which is how JDBC drivers decline URLs
		// they don't accept.
		assertNull(new XlsDriver().connect("jdbc:other:file:x", new Properties()));
	}
}
