/*
 * Registers itself with DriverManager when the class loads and turns jdbc:xls:file:PATH URLs into
 * XlsConnection objects on that path. Any URL that does not start with jdbc:xls: is declined with
 * null so other drivers can take it.
 */
package com.selrato.driver.sqlsheet.imp.std;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import com.selrato.driver.sqlsheet.Driver;

/**
 * The driver for URLs of the form jdbc:xls:file:PATH, where PATH is an .xls or .xlsx workbook.
 */
public class XlsDriver implements Driver {

	private static final String URL_PREFIX = "jdbc:xls:";

	private static final String FILE_URL_PREFIX = URL_PREFIX + "file:";

	static {
		try {
			// Loading the class is enough to register one instance; a failed registration aborts
			// class initialisation.
			DriverManager.registerDriver(new XlsDriver());
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Null for a URL of another driver.
	 */
	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		if (!url.startsWith(FILE_URL_PREFIX)) {
			// A jdbc:xls: URL of another form belongs to this driver but is malformed, so it
			// throws rather than returning null.
			throw new SQLException("expected " + FILE_URL_PREFIX + "PATH :" + url);
		}
		// The path is everything after the prefix, so jdbc:xls:file:target/example.xlsx opens
		// target/example.xlsx; info is not used.
		return new XlsConnection(new File(url.substring(FILE_URL_PREFIX.length())));
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		return url != null && url.startsWith(URL_PREFIX);
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}
	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, java.util.Properties info) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
