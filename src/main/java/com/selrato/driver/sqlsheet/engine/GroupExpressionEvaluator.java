/*
 * Evaluates select expressions against a fixed list of sheet rows, finding each column through the
 * header row and giving the base evaluator one value per row. getResponse then cuts the result
 * down to its first value. That is allowed only when the expression uses a grouping column or an
 * aggregate function; otherwise it throws. resetEvaluator clears the inherited left, right and
 * rows state and sets isLeft back to true before the next expression.
 */
package com.selrato.driver.sqlsheet.engine;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.schema.Column;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;

class GroupExpressionEvaluator extends AbstractExpressionEvaluator {

	private final List<Row> data;
	private final Row header;
	private final List groupColumns;

	/**
	 * The constructor
	 * 
	 * @param columns
	 * @param header
	 * @param data
	 */
	public GroupExpressionEvaluator(List columns, Row header, List<Row> data) {
		this.data = data;
		this.header = header;
		this.groupColumns = columns;
	}

	public void resetEvaluator() {
		left.clear();
		right.clear();
		rows.clear();
		isLeft = true;
	}

	@Override
	protected List<Object> getColumnData(Column tableColumn) {
		// SheetHelper's SQLException is rethrown unchecked. The list gets one entry per row in
		// data order, matching getSize.
		int columnIndex = -1;
		try {
			columnIndex = SheetHelper.getColumnIndex(header, tableColumn);
		} catch (SQLException e) {
			throw new IllegalStateException("unknown column " + tableColumn, e);
		}
		List<Object> cols = new ArrayList<>();
		for (int i = 0; i < data.size(); i++) {
			Row row = data.get(i);
			Cell cell = row.getCell(columnIndex);
			// Date-formatted numeric cells become Date so the date functions receive Date objects.
			// Missing and blank cells become null and everything else is read as a string.
			if (cell == null) {
				cols.add(null);
			} else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
				if (DateUtil.isCellDateFormatted(cell)) {
					cols.add(cell.getDateCellValue());
				} else {
					cols.add(cell.getNumericCellValue());
				}
			} else if (cell.getCellType() == Cell.CELL_TYPE_BOOLEAN) {
				cols.add(cell.getBooleanCellValue());
			} else if (cell.getCellType() == Cell.CELL_TYPE_BLANK) {
				cols.add(null);
			} else {
				cols.add(cell.getStringCellValue());
			}
		}
		return cols;
	}

	private boolean isInGroupColumns(List<Column> columns) {
		for (Column c : columns) {
			// A column's table is its alias when present, else its name. Each grouping entry is
			// split on '.', so "name" matches that column in any table and "s.name" matches it
			// only in table s, both case-insensitively.
			String table = c.getTable().getAlias() == null ? c.getTable()
					.getName() : c.getTable().getAlias().getName();
			for (int i = 0; i < groupColumns.size(); i++) {
				String[] metas = groupColumns.get(i).toString().split("\\.");
				if ((metas.length == 1 && metas[0]
						.equalsIgnoreCase(c.getColumnName()))
						|| (metas.length == 2 && metas[0]
								.equalsIgnoreCase(table) && metas[1]
								.equalsIgnoreCase(c.getColumnName()))) {
					// found
					return true;
				}
			}
		}
		return false;
	}

	private boolean isInGroupFunctions(List<String> functionTypes) {
		return functionTypes.contains(Functions.FunctionType.AGGRIGATE_SINGLE_RESPONSE
				.toString());
	}

	@Override
	public AbstractExpressionEvaluator.ExpressionResponse getResponse() {
		ExpressionResponse er = super.getResponse();
		if (isInGroupColumns(er.getColumns())
				|| isInGroupFunctions(er.getFunctionTypes())) {
			// Removing from the end down to index 1 keeps only the first value without shifting
			// the others; an empty list is left as it is.
			for (int i = er.getValue().size() - 1; i > 0; i--) {
				er.getValue().remove(i);
			}
		} else {
			//mix of select expressions are not supported
			throw new IllegalStateException("mixed expressions");
		}
		
		return er;
	}

	@Override
	protected int getSize() {
		return data.size();
	}
}
