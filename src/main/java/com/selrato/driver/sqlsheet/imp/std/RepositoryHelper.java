package com.selrato.driver.sqlsheet.imp.std;

import java.sql.SQLException;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Finds and changes the sheets of a connection's workbook; each sheet is a table whose row 0
 * holds the column names.
 */
public final class RepositoryHelper {

	/**
	 * The built-in data format m/d/yy h:mm, which the engine reads back as a date.
	 */
	private static final short DATE_FORMAT = 0x16;

	private RepositoryHelper() {
	}

	/**
	 * The sheet whose name equals the given one ignoring case, or null when there is none.
	 */
	public static Sheet getSheetByName(Workbook workbook, String name) {
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			if (workbook.getSheetAt(i).getSheetName().equalsIgnoreCase(name)) {
				return workbook.getSheetAt(i);
			}
		}
		return null;
	}

	/**
	 * Adds a sheet whose row 0 holds the column names.
	 */
	public static void createTable(Workbook workbook, String table, List<String> columns) throws SQLException {
		if (getSheetByName(workbook, table) != null) {
			throw new SQLException("table already exists :" + table);
		}
		Row header = workbook.createSheet(table).createRow(0);
		for (int i = 0; i < columns.size(); i++) {
			header.createCell(i).setCellValue(columns.get(i));
		}
	}

	/**
	 * Appends one row after the last, each value under the header cell of its column, in header
	 * order when no columns are listed. A null value leaves the cell blank.
	 */
	public static void insert(Workbook workbook, String table, List<String> columns, List<Object> values)
			throws SQLException {
		Sheet sheet = getSheetByName(workbook, table);
		if (sheet == null) {
			throw new SQLException("unknown table :" + table);
		}
		Row header = sheet.getRow(0);
		int count = columns.isEmpty() ? header.getLastCellNum() : columns.size();
		if (values.size() != count) {
			throw new SQLException(count + " columns but " + values.size() + " values");
		}
		int[] indexes = new int[count];
		for (int i = 0; i < count; i++) {
			indexes[i] = columns.isEmpty() ? i : getHeaderIndex(header, columns.get(i));
		}
		Row row = sheet.createRow(sheet.getLastRowNum() + 1);
		for (int i = 0; i < count; i++) {
			Cell cell = row.createCell(indexes[i]);
			Object value = values.get(i);
			if (value instanceof String) {
				cell.setCellValue((String) value);
			} else if (value instanceof Double) {
				cell.setCellValue(((Double) value).doubleValue());
			} else if (value instanceof Boolean) {
				cell.setCellValue(((Boolean) value).booleanValue());
			} else if (value instanceof java.util.Date) {
				cell.setCellValue((java.util.Date) value);
				cell.setCellStyle(getDateStyle(workbook));
			} else if (value != null) {
				// a refused insert leaves no part of its row behind
				sheet.removeRow(row);
				throw new SQLException("value type not supported :" + value.getClass().getName());
			}
		}
	}

	private static int getHeaderIndex(Row header, String column) throws SQLException {
		for (int i = 0; i < header.getLastCellNum(); i++) {
			if (header.getCell(i).getStringCellValue().equalsIgnoreCase(column)) {
				return i;
			}
		}
		throw new SQLException("unknown column :" + column);
	}

	/**
	 * The workbook's first style with the date format, created when there is none, so inserts
	 * share one style.
	 */
	private static CellStyle getDateStyle(Workbook workbook) {
		for (int i = 0; i < workbook.getNumCellStyles(); i++) {
			if (workbook.getCellStyleAt(i).getDataFormat() == DATE_FORMAT) {
				return workbook.getCellStyleAt(i);
			}
		}
		CellStyle style = workbook.createCellStyle();
		style.setDataFormat(DATE_FORMAT);
		return style;
	}
}
