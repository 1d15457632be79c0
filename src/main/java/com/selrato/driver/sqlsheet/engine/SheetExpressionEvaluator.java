/*
 * Feeds AbstractExpressionEvaluator with column values read from a POI sheet whose row 0 holds
 * qualified column labels. Callers set the sheet with setData, pass the evaluator to an
 * expression's accept, then read the response. resetEvaluator clears the inherited left, right and
 * rows state and the response, so one instance can be reused, as the join loop in SelectHandler
 * does for each candidate row.
 */
package com.selrato.driver.sqlsheet.engine;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.schema.Column;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

class SheetExpressionEvaluator extends AbstractExpressionEvaluator
{

	private Sheet data;
	
	public SheetExpressionEvaluator()
	{
	}
	
	public void setData(Sheet data) {
		this.data = data;
	}

	/**
	 * @return the data
	 */
	public Sheet getData() {
		return data;
	}
	
	public void resetEvaluator()
	{
		left.clear();
		right.clear();
		rows.clear();
		isLeft = true;
		expressionResponse = new ExpressionResponse();
	}

	
	
	@Override
	protected List<Object> getColumnData(Column tableColumn)
	{
		int columnIndex = -1;
			try {
				// A header lookup failure is rethrown unchecked because this override cannot throw
				// SQLException; an index of -1 is reported below instead.
				columnIndex = SheetHelper.getColumnIndex(this.getData().getRow(0), tableColumn);
			} catch (SQLException e){
				throw new IllegalStateException("unknown column "+tableColumn,e);
			}

		// Gives one entry per data row, 1..lastRowNum. Missing rows, missing cells and blank cells
		// give null, date-formatted numbers give Date and other numbers give Double.
		List<Object> cols =new ArrayList<Object>();
		if (columnIndex != -1) {
			Row r;
			Cell cell;
			for (int i = 1; i <= this.getData().getLastRowNum(); i++) {
				r = this.getData().getRow(i);
				cell = r == null ? null : r.getCell(columnIndex);
				if (cell == null)
				{
					cols.add(null);
				} else
				{
					if(cell.getCellType()==Cell.CELL_TYPE_NUMERIC)
					{
						if(DateUtil.isCellDateFormatted(cell))
						{				
							cols.add(cell.getDateCellValue());
						}else
						{
							cols.add(Double.valueOf(cell.getNumericCellValue()));
						}
					}else if (cell.getCellType()==Cell.CELL_TYPE_BOOLEAN)
					{
						cols.add(Boolean.valueOf(cell.getBooleanCellValue()));
					} else if (cell.getCellType()==Cell.CELL_TYPE_BLANK)
					{
						cols.add(null);
					}else
					{
						cols.add(cell.getStringCellValue());
					}
				}
			}

		} else {
			throw new IllegalArgumentException("unknown column name "
					+ tableColumn.getFullyQualifiedName());
		}
		return cols;
	}
	
	@Override
	protected int getSize()
	{
		// Number of data rows, since row 0 is the header; a header plus four data rows gives 4.
		return this.data.getLastRowNum();
	}

}
