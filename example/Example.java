/*
 * Writes five sales rows into a new workbook sheet through one prepared insert. Closing the first
 * connection writes the workbook to the file, and a second connection on the same file reads the
 * rows back and prints each region's row count and total, highest total first.
 */
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Creates a workbook under target/, fills a table through ? parameters, then reads it back
 * grouped and ordered.
 */
public class Example {

	public static void main(String[] args) throws SQLException {
		// After the jdbc:xls:file: prefix the rest is a path relative to the working directory; a
		// missing file whose name does not end in .xls opens as an empty XSSF workbook.
		String url = "jdbc:xls:file:target/example.xlsx";
		try (Connection connection = DriverManager.getConnection(url)) {
			connection.createStatement().executeUpdate(
					"create table sales (region varchar(10), product varchar(10), amount double, sold date)");
			PreparedStatement insert = connection.prepareStatement("insert into sales values (?, ?, ?, ?)");
			Object[][] rows = { { "north", "tea", 12.5, "2024-01-03" }, { "south", "coffee", 30.0, "2024-01-04" },
					{ "north", "coffee", 7.5, "2024-02-11" }, { "east", "tea", 4.0, "2024-02-12" },
					{ "south", "tea", 9.0, "2024-03-01" } };
			for (Object[] row : rows) {
				insert.setString(1, (String) row[0]);
				insert.setString(2, (String) row[1]);
				insert.setDouble(3, (Double) row[2]);
				insert.setDate(4, Date.valueOf((String) row[3]));
				// The same four indexes are set before every call, so each row replaces all values
				// left from the previous one.
				insert.executeUpdate();
			}
		}
		try (Connection connection = DriverManager.getConnection(url)) {
			// From the rows above, south has 30.0 + 9.0 = 39.0 over 2 sales, north 12.5 + 7.5 =
			// 20.0 over 2, and east 4.0 over 1, so the expected order is south, north, east.
			ResultSet rs = connection.createStatement().executeQuery("select region, count(*) as sales,"
					+ " sum(amount) as total from sales group by region order by total desc");
			while (rs.next()) {
				System.out.println(rs.getString("region") + " " + rs.getInt("sales") + " " + rs.getDouble("total"));
			}
		}
	}
}
