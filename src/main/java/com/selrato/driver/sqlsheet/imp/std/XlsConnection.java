/*
 * Opens one workbook file as a JDBC connection. The constructor loads the whole workbook into
 * memory, or makes an empty one when the file is missing, and every statement this connection
 * creates works on that same in-memory object through getWorkbook. setChanged marks the workbook
 * for saving, and close writes it to the file once, only if it was marked. There are no
 * transactions: commit, rollback and auto-commit throw, so changes stay in memory until close, and
 * a connection that is never closed saves nothing. Apart from statement creation, close and
 * isClosed, every Connection method throws SQLFeatureNotSupportedException or
 * SQLClientInfoException.
 */
package com.selrato.driver.sqlsheet.imp.std;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * A connection to one workbook file, held in memory and written back on close when a statement
 * changed it.
 */
public class XlsConnection implements Connection {

	private static final Logger LOGGER = Logger.getLogger(XlsConnection.class);

	/**
	 * Target of the save on close, as given to the constructor; the path is not resolved or
	 * checked here.
	 */
	private final File file;

	/**
	 * Each connection loads its own copy, so two connections on one file do not see each other's
	 * changes, and each close that has changes overwrites the file with its own copy.
	 */
	private final Workbook workbook;

	/**
	 * Stays false for a connection that only reads, so closing it leaves the file untouched; once
	 * set, nothing here clears it.
	 */
	private boolean changed = false;

	/**
	 * Set by the first close so that later calls return at once.
	 */
	private boolean closed = false;

	/**
	 * A file that does not exist yet opens as a new empty workbook: HSSF for .xls, else XSSF.
	 */
	public XlsConnection(File file) throws SQLException {
		this.file = file;
		// For a missing file nothing is written yet; the file appears only when close saves
		// changes. The .xls test ignores case, so DATA.XLS gets HSSF, while .xlsx, any other
		// suffix or none gets XSSF.
		if (!file.exists()) {
			workbook = file.getName().toLowerCase().endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook();
			return;
		}
		// WorkbookFactory picks the format from the file's contents rather than its name; the
		// stream is closed once loading ends, since the workbook is then held in memory.
		try (InputStream in = new FileInputStream(file)) {
			workbook = WorkbookFactory.create(in);
		} catch (IOException | InvalidFormatException e) {
			// Read errors and format errors both surface as one SQLException with the cause
			// attached.
			throw new SQLException("cannot open workbook :" + file, e);
		}
	}

	/**
	 * Hands out the live workbook, not a copy; changes made through it are saved only if
	 * setChanged is also called.
	 */
	Workbook getWorkbook() {
		return workbook;
	}

	/**
	 * Marks the workbook to be written back on close.
	 */
	void setChanged() {
		changed = true;
	}

	@Override
	public Statement createStatement() throws SQLException {
		return new XlsStatement(this);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return new XlsPreparedStatement(this, sql);
	}

	@Override
	public void close() throws SQLException {
		// closed is set before the write, so a second close returns at once, even after a failed
		// write.
		if (closed) {
			return;
		}
		closed = true;
		if (changed) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("writing workbook :" + file);
			}
			// FileOutputStream truncates the file first and workbook.write replaces its whole
			// content; a missing parent directory makes the stream fail, which comes back as an
			// SQLException.
			try (OutputStream out = new FileOutputStream(file)) {
				workbook.write(out);
			} catch (IOException e) {
				throw new SQLException("cannot write workbook :" + file, e);
			}
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}
	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Auto-commit cannot be read or set; callers that switch it off before writing get an
		// exception instead.
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void commit() throws SQLException {
		// There is no commit or rollback: close is what saves, and changes made before it cannot
		// be undone through this connection.
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void rollback() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		// No metadata: tools that ask the connection for tables or columns get an exception.
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public String getCatalog() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void clearWarnings() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		// Only createStatement() and prepareStatement(String) make statements; every overload with
		// result set, key or column options throws.
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public java.util.Map<String,Class<?>> getTypeMap() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setTypeMap(java.util.Map<String,Class<?>> map) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getHoldability() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int columnIndexes[]) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String columnNames[]) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Clob createClob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Blob createBlob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public NClob createNClob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// These two must throw SQLClientInfoException, the only checked exception their signatures
		// allow.
		throw new SQLClientInfoException();
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		throw new SQLClientInfoException();
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public String getSchema() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// unwrap and isWrapperFor throw too, even when asked about this class itself.
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
}
