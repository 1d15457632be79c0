/*
 * Executes SQL against the connection's workbook: each String entry point parses with SqlParser
 * and hands the ParsedStatement to a protected overload, which checks its type before casting it.
 * SELECT builds a ResultSet through SelectHandler, while CREATE TABLE and INSERT go to
 * RepositoryHelper and then call setChanged on the connection. The fields resultSet and
 * updateCount together describe the latest successful call, one being null or -1 while the other
 * holds the outcome, and getResultSet and getUpdateCount report them. Options, batches, warnings,
 * generated keys and the wrapper methods throw SQLFeatureNotSupportedException.
 */
package com.selrato.driver.sqlsheet.imp.std;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.selrato.driver.sqlsheet.engine.CreateTableStatement;
import com.selrato.driver.sqlsheet.engine.InsertIntoStatement;
import com.selrato.driver.sqlsheet.engine.JdbcParameter;
import com.selrato.driver.sqlsheet.engine.ParsedStatement;
import com.selrato.driver.sqlsheet.engine.SelectHandler;
import com.selrato.driver.sqlsheet.engine.SelectStatement;
import com.selrato.driver.sqlsheet.engine.SqlParser;

/**
 * Runs SELECT through the engine's SelectHandler, and CREATE TABLE and INSERT on the
 * connection's workbook.
 */
public class XlsStatement implements Statement {

	/**
	 * Owner of the workbook; it is fetched from here on each call rather than held by the
	 * statement.
	 */
	private final XlsConnection connection;

	/**
	 * Result of the last successful SELECT, or null before any query and after each successful
	 * update.
	 */
	private ResultSet resultSet = null;

	/**
	 * -1 when nothing has run yet or the last successful call was a SELECT, otherwise 0 after
	 * CREATE TABLE and 1 after INSERT.
	 */
	private int updateCount = -1;

	private boolean closed = false;

	public XlsStatement(XlsConnection connection) {
		this.connection = connection;
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		// Parse errors surface from SqlParser; the overload then refuses anything that is not a
		// SELECT.
		return executeQuery(SqlParser.parse(sql));
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		// A plain statement has no bound parameters, so with the empty map any ? marker in an
		// INSERT fails with parameter 1 is not set.
		return executeUpdate(SqlParser.parse(sql), Collections.<Integer, Object> emptyMap());
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		return execute(SqlParser.parse(sql), Collections.<Integer, Object> emptyMap());
	}

	protected ResultSet executeQuery(ParsedStatement parsed) throws SQLException {
		if (parsed.getType() != ParsedStatement.Type.SELECT) {
			throw new SQLException("not a query :" + parsed.getStatement());
		}
		resultSet = new SelectHandler().getResultSet(connection.getWorkbook(), (SelectStatement) parsed);
		// Reset only after the result is built, so a SELECT that throws leaves both fields as they
		// were after the previous call.
		updateCount = -1;
		return resultSet;
	}

	/**
	 * Runs CREATE TABLE (0) or INSERT (1); each ? marker of an INSERT takes the parameter of its
	 * 1-based position.
	 */
	protected int executeUpdate(ParsedStatement parsed, Map<Integer, Object> parameters) throws SQLException {
		if (parsed.getType() == ParsedStatement.Type.CREATE) {
			CreateTableStatement create = (CreateTableStatement) parsed;
			RepositoryHelper.createTable(connection.getWorkbook(), create.getTable(), create.getColumns());
			updateCount = 0;
		} else if (parsed.getType() == ParsedStatement.Type.INSERT) {
			InsertIntoStatement insert = (InsertIntoStatement) parsed;
			// Values are resolved into a new list, so the parsed statement's own values, markers
			// included, stay unchanged.
			List<Object> values = new ArrayList<Object>();
			// Counts the ? markers seen so far and is incremented before the lookup, so markers
			// get keys 1, 2, 3 whatever literals sit between them. For example, values ('x', ?, 3,
			// ?) with {1: a, 2: b} gives ['x', a, 3, b].
			int index = 0;
			for (Object value : insert.getValues()) {
				// Markers are recognised by identity with the shared JdbcParameter.INSTANCE.
				if (value == JdbcParameter.INSTANCE) {
					index++;
					// containsKey rather than a null check: a parameter set to null is present
					// with a null value and passes through as null, while one never set is
					// refused. Keys beyond the last marker are ignored.
					if (!parameters.containsKey(index)) {
						// Thrown before RepositoryHelper.insert runs, so a missing parameter
						// leaves the sheet untouched.
						throw new SQLException("parameter " + index + " is not set");
					}
					value = parameters.get(index);
				}
				values.add(value);
			}
			RepositoryHelper.insert(connection.getWorkbook(), insert.getTable(), insert.getColumns(), values);
			updateCount = 1;
		} else {
			throw new SQLException("not an update :" + parsed.getStatement());
		}
		// Reached only when CREATE or INSERT returned normally; an exception above skips it and
		// leaves updateCount and resultSet as they were.
		connection.setChanged();
		resultSet = null;
		return updateCount;
	}

	protected boolean execute(ParsedStatement parsed, Map<Integer, Object> parameters) throws SQLException {
		// SELECT returns true with its result in getResultSet; any other type goes to
		// executeUpdate, which rejects types that are neither CREATE nor INSERT.
		if (parsed.getType() == ParsedStatement.Type.SELECT) {
			executeQuery(parsed);
			return true;
		}
		executeUpdate(parsed, parameters);
		return false;
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		return resultSet;
	}

	@Override
	public int getUpdateCount() throws SQLException {
		return updateCount;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return connection;
	}

	@Override
	public void close() throws SQLException {
		closed = true;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}
	@Override
	public int getMaxFieldSize() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getMaxRows() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void cancel() throws SQLException {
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
	public void setCursorName(String name) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getFetchDirection() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getFetchSize() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getResultSetType() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void addBatch( String sql ) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void clearBatch() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int[] executeBatch() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int executeUpdate(String sql, int columnIndexes[]) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int executeUpdate(String sql, String columnNames[]) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean execute(String sql, int columnIndexes[]) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean execute(String sql, String columnNames[]) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isPoolable() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
}
