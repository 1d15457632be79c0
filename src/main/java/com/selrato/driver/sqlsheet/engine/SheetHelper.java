package com.selrato.driver.sqlsheet.engine;

import java.sql.SQLException;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Sheet and row operations shared by the select steps.
 */
final class SheetHelper {

	/**
	 * Index of the date style that SelectHandler.getTempWorkbook creates in the temporary
	 * workbook.
	 */
	static final short TEMP_DATE_STYLE = 21;

	private SheetHelper() {
	}

	/**
	 * Index of the header cell naming the column, or -1 when none does. Headers read TABLE.column,
	 * a select item's name, or SHEETNAME.name; t.c matches t.c and X.t.c, an unqualified c matches
	 * c and X.c, ignoring case.
	 */
	static int getColumnIndex(Row header, Expression column) throws SQLException {
		if (!(column instanceof Column)) {
			throw new SQLException("not a column :" + column);
		}
		Column c = (Column) column;
		String name = c.getColumnName();
		if (c.getTable() != null && c.getTable().getName() != null) {
			name = c.getTable().getName() + "." + name;
		}
		String suffix = ("." + name).toLowerCase();
		for (int i = 0; i < header.getLastCellNum(); i++) {
			Cell cell = header.getCell(i);
			if (cell == null) {
				continue;
			}
			String text = cell.getStringCellValue();
			if (text.equalsIgnoreCase(name) || text.toLowerCase().endsWith(suffix)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Copies every row of from into to, one cell under each header cell; missing rows and cells
	 * come out blank.
	 */
	static void copySheet(Sheet from, Sheet to) {
		int width = from.getRow(0).getLastCellNum();
		for (int i = 0; i <= from.getLastRowNum(); i++) {
			Row source = from.getRow(i);
			Row target = to.createRow(i);
			for (int j = 0; j < width; j++) {
				copyCell(source == null ? null : source.getCell(j), target.createCell(j));
			}
		}
	}

	static void copyRow(Row from, Row to) {
		copyRow(from, to, 0, from.getLastCellNum(), 0);
	}

	/**
	 * Copies cells start..end-1 of from into the cells of to from offset on.
	 */
	static void copyRow(Row from, Row to, int start, int end, int offset) {
		for (int j = start; j < end; j++) {
			copyCell(from.getCell(j), to.createCell(offset + j - start));
		}
	}

	/**
	 * Removes the row and moves the rows below it up by one.
	 */
	static void deleteRow(Sheet sheet, int rowIndex) {
		int last = sheet.getLastRowNum();
		Row row = sheet.getRow(rowIndex);
		if (row != null) {
			sheet.removeRow(row);
		}
		if (rowIndex < last) {
			sheet.shiftRows(rowIndex + 1, last, -1);
		}
	}

	/**
	 * Copies the value and type into a new cell; a formula gives its cached value and a missing
	 * or error cell leaves the target blank.
	 */
	private static void copyCell(Cell from, Cell to) {
		if (from == null) {
			return;
		}
		int type = from.getCellType();
		if (type == Cell.CELL_TYPE_FORMULA) {
			type = from.getCachedFormulaResultType();
		}
		switch (type) {
		case Cell.CELL_TYPE_NUMERIC:
			if (DateUtil.isCellDateFormatted(from)) {
				to.setCellValue(from.getDateCellValue());
				to.setCellStyle(to.getSheet().getWorkbook().getCellStyleAt(TEMP_DATE_STYLE));
			} else {
				to.setCellValue(from.getNumericCellValue());
			}
			break;
		case Cell.CELL_TYPE_STRING:
			to.setCellValue(from.getStringCellValue());
			break;
		case Cell.CELL_TYPE_BOOLEAN:
			to.setCellValue(from.getBooleanCellValue());
			break;
		}
	}
}
