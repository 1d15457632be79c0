/*
 * Parses the SQL once when created and keeps the result for every execution, collecting parameter
 * values in a map keyed by their 1-based index. executeUpdate and execute hand the parsed
 * statement and this map to the inherited XlsStatement methods, while executeQuery hands over the
 * parsed statement alone. The int, long and double setters, and setObject for any Number, store a
 * Double, the same type SqlParser gives numeric literals; strings, booleans, dates and timestamps
 * are stored as they are. Values stay set across executions until overwritten or cleared, so a
 * loop only needs to set what changes.
 */
package com.selrato.driver.sqlsheet.imp.std;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import com.selrato.driver.sqlsheet.engine.ParsedStatement;
import com.selrato.driver.sqlsheet.engine.SqlParser;

/**
 * A statement parsed once; its ? markers take the parameters in order, numbers as Double like
 * literals.
 */
public class XlsPreparedStatement extends XlsStatement implements PreparedStatement {

	/**
	 * Parse errors and unsupported statements such as UPDATE throw from the constructor, not at
	 * execution.
	 */
	private final ParsedStatement parsed;

	/**
	 * Keys are taken as given with no range check, so an index with no matching ? is stored all
	 * the same; HashMap accepts null values, so setNull leaves the key present.
	 */
	private final Map<Integer, Object> parameters = new HashMap<Integer, Object>();

	public XlsPreparedStatement(XlsConnection connection, String sql) throws SQLException {
		super(connection);
		this.parsed = SqlParser.parse(sql);
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		return executeQuery(parsed);
	}

	@Override
	public int executeUpdate() throws SQLException {
		return executeUpdate(parsed, parameters);
	}

	@Override
	public boolean execute() throws SQLException {
		return execute(parsed, parameters);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		parameters.put(parameterIndex, x);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		// Widened to Double, so setInt(1, 7) stores 7.0, the same value the literal 7 gives.
		parameters.put(parameterIndex, Double.valueOf(x));
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		// Converting long to double rounds above 2^53, so 9007199254740993 is stored as
		// 9007199254740992.
		parameters.put(parameterIndex, Double.valueOf(x));
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		parameters.put(parameterIndex, Double.valueOf(x));
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		// Stored as Boolean; SqlParser turns no literal into one.
		parameters.put(parameterIndex, Boolean.valueOf(x));
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		// java.sql.Date and the Timestamp below both extend java.util.Date and are stored as the
		// objects given.
		parameters.put(parameterIndex, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		parameters.put(parameterIndex, x);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// sqlType is ignored; only the null value is kept.
		parameters.put(parameterIndex, null);
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		// Any Number becomes Double, so Integer 3 gives 3.0 and BigDecimal 1.25 gives 1.25 as a
		// double; other objects are stored unchanged with no type check.
		parameters.put(parameterIndex, x instanceof Number ? Double.valueOf(((Number) x).doubleValue()) : x);
	}

	@Override
	public void clearParameters() throws SQLException {
		// Removes every index, leaving the map as it was after construction.
		parameters.clear();
	}
	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		// setByte, setShort and setFloat throw, though the same values boxed and passed to
		// setObject are stored as Double.
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		// setBigDecimal throws as well; setObject is the way to pass one, at double precision.
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBytes(int parameterIndex, byte x[]) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setTime(int parameterIndex, java.sql.Time x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		// setObject with a target SQL type throws; only the two-argument form converts.
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void addBatch() throws SQLException {
		// No batching: each row needs its own executeUpdate.
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setRef (int parameterIndex, Ref x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBlob (int parameterIndex, Blob x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setClob (int parameterIndex, Clob x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setArray (int parameterIndex, Array x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// No metadata is offered for results or parameters.
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setDate(int parameterIndex, java.sql.Date x, Calendar cal) throws SQLException {
		// The Calendar forms throw; only the plain setDate and setTimestamp store a value.
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setTime(int parameterIndex, java.sql.Time x, Calendar cal) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setTimestamp(int parameterIndex, java.sql.Timestamp x, Calendar cal) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNull (int parameterIndex, int sqlType, String typeName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setURL(int parameterIndex, java.net.URL x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * setNString throws; setString takes the same text.
	 */
	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setAsciiStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBinaryStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setCharacterStream(int parameterIndex, java.io.Reader reader, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setAsciiStream(int parameterIndex, java.io.InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBinaryStream(int parameterIndex, java.io.InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setCharacterStream(int parameterIndex, java.io.Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
}
