/*
 * Describes a result's columns from one header row. The column count is the row's last cell
 * number, and each column's label and name are both the text of its header cell. Every other
 * ResultSetMetaData query, unwrap and isWrapperFor throw SQLFeatureNotSupportedException.
 */
package com.selrato.driver.sqlsheet.imp.std;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import org.apache.poi.ss.usermodel.Row;

/**
 * Column count and names of a result sheet, read from its header row.
 */
public class XlsResultSetMetaData implements ResultSetMetaData {

	/**
	 * Row whose cells hold the column labels, one per column from left to right; the tests expect
	 * table-qualified text such as staff.name.
	 */
	private final Row header;

	public XlsResultSetMetaData(Row header) {
		this.header = header;
	}

	@Override
	public int getColumnCount() throws SQLException {
		// POI gives the last cell index plus one, so a header with cells 0 to 3 reports 4 columns;
		// a row with no cells gives -1.
		return header.getLastCellNum();
	}

	@Override
	public String getColumnLabel(int column) throws SQLException {
		// JDBC columns are 1-based and POI cells 0-based, so column 1 reads cell 0; the cell has
		// to hold text for getStringCellValue to return it.
		return header.getCell(column - 1).getStringCellValue();
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		// No separate name is kept: both methods read the same header cell, so a caller gets the
		// same string from either.
		return getColumnLabel(column);
	}
	@Override
	public boolean isAutoIncrement(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isCaseSensitive(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isSearchable(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isCurrency(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int isNullable(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isSigned(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public String getSchemaName(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getPrecision(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getScale(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public String getTableName(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public String getCatalogName(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getColumnType(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public String getColumnTypeName(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isReadOnly(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isWritable(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public String getColumnClassName(int column) throws SQLException {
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
