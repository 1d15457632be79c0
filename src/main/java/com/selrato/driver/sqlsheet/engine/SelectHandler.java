/*
 * Runs a parsed SELECT against an Apache POI workbook by building a chain of intermediate sheets
 * in a private HSSF workbook. getResultSet takes the FROM sheet or the inner-joined sheet, then
 * filters rows by WHERE, groups with HAVING, projects the select list, sorts and applies LIMIT.
 * Each step reads the sheet the previous step returned, and the final sheet is wrapped in an
 * XlsResultSet. Row 0 of every intermediate sheet holds column labels and rows 1..lastRowNum hold
 * data. The select field is set at the start of getResultSet and read by the join, group and
 * column steps, so those helpers depend on it being set first.
 */
package com.selrato.driver.sqlsheet.engine;

import com.selrato.driver.sqlsheet.imp.std.RepositoryHelper;
import com.selrato.driver.sqlsheet.imp.std.XlsResultSet;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Handles the select statments
 *
 */
public class SelectHandler {
    
	/**
	 * Created on first use by getTempWorkbook; copied and derived sheets are added here, so row
	 * deletions and new sheets land in it rather than in the caller's workbook.
	 */
	private Workbook tempWorkbook = null;
	
	private CreationHelper createHelper = null;
	
    /**
     * Query being run, overwritten at the start of each getResultSet call and read by the private
     * stage methods.
     */
    private PlainSelect select;
    
    private static final Logger LOGGER = Logger.getLogger(SelectHandler.class);
    
    /**
     * Lazily creates the HSSF workbook and its creation helper, and registers a cell style with an
     * m/d/yy h:mm date format in it.
     */
    public Workbook getTempWorkbook() {
    	if (this.tempWorkbook == null) {
    		this.tempWorkbook = new HSSFWorkbook();
    		createHelper = this.tempWorkbook.getCreationHelper();
		    CellStyle cs = this.tempWorkbook.createCellStyle();
		    cs.setDataFormat(createHelper.createDataFormat().getFormat("m/d/yy h:mm"));

    	}
    	return this.tempWorkbook;
    }
    
    /**
     * Each copy or derived result gets a new sheet here; when the result is in this workbook,
     * removeExtraSheets later drops all sheets but the final one.
     */
    public Sheet createTempSheet() {
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug("creating temp sheet");
    	}
    	return getTempWorkbook().createSheet();
    }

    /**
     * Stages run in SQL order: rows are filtered before grouping, grouping comes before
     * projection, and ORDER BY and LIMIT act on the projected sheet, so ORDER BY sees the
     * projected headers. Any exception from a stage comes back wrapped in SQLException.
     */
    public XlsResultSet getResultSet(Workbook workBook,SelectStatement selectStmt)
	throws SQLException {

		try {

			// Only the first table name is used, trimmed and upper-cased before the sheet lookup.
			String tableName = selectStmt.getTables().get(0);
			tableName = tableName.trim().toUpperCase();
			// The casts expect a plain SELECT; another select body fails the cast, and that
			// failure surfaces as SQLException through the catch below.
			this.select = (PlainSelect) (((Select) selectStmt.getStatement())
					.getSelectBody());
			Sheet sheet = null;
			
			
			if (select.getJoins()!=null && !select.getJoins().isEmpty()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("---------------------------<join>----------------");	
				}
				sheet = handleJoins(workBook,tableName);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("---------------------------</join>----------------");					
				}

			} else {
				sheet = RepositoryHelper.getSheetByName(workBook,tableName);
				// The FROM sheet is copied so WHERE and LIMIT deletions act on the copy, and its
				// headers are prefixed with the table alias or name so qualified column references
				// resolve.
				Sheet temp = createTempSheet();
				SheetHelper.copySheet(sheet,temp);
				updateColumnNames(temp,(Table) this.select.getFromItem());
				sheet = temp;
			}

			if (select.getWhere() != null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("---------------------------<where>----------------");
				}
				handleWhere(select.getWhere(), sheet);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("---------------------------</where>----------------");
				}
			}
			
			// Set when grouping ran, because handleGroupAndHaving already builds one column per
			// select item, so the projection step is skipped.
			boolean groupBy = false;

			if (select.getGroupByColumnReferences()!=null && !select.getGroupByColumnReferences().isEmpty()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("---------------------------<group>----------------");	
				}
				sheet = handleGroupAndHaving(select.getGroupByColumnReferences(), sheet);
				groupBy = true;
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("---------------------------</group>----------------");	
				}

			}

			List<SelectItem> selectItems = select.getSelectItems();
			// Projection is skipped for SELECT *, detected from the first item only, and after
			// grouping.
			if (!selectItems.isEmpty()
					&& !(selectItems.get(0) instanceof AllColumns)
					&& !groupBy ) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("---------------------------<filterColumns>----------------");				
				}
				sheet = handleColumns(selectItems, sheet);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("---------------------------</filterColumns>----------------");				
				}
			}

			if (select.getOrderByElements() != null && !select.getOrderByElements().isEmpty()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("---------------------------<order>----------------");		
				}
				sheet = handleOrder(select.getOrderByElements(), sheet);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("---------------------------</order>----------------");		
				}
			}

			if (select.getLimit() != null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("---------------------------<limit>----------------");	
				}
				handleLimit(select.getLimit(), sheet);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("---------------------------</limit>----------------");	
				}
			}
			// When the result sheet is in the temp workbook, the intermediate sheets are dropped,
			// leaving it as that workbook's only sheet.
			if (workBook != sheet.getWorkbook()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("removing extra sheets from tempworkbook :"+ selectItems);	
				}
				removeExtraSheets(sheet.getWorkbook(),sheet);					
			}
			

			XlsResultSet resultSet = new XlsResultSet(sheet);
			// Positions the cursor before the first row, so the first next() moves onto the first
			// data row.
			resultSet.beforeFirst();
			return resultSet;

		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

    /**
     * joins all the sheets into one single sheet; only inner joins are supported
     * @param workBook
     * @param tableName
     * @return
     * @throws SQLException
     */
    private final Sheet handleJoins(Workbook workBook,String tableName) throws SQLException
    {
    	Sheet sheet = RepositoryHelper.getSheetByName(workBook,tableName);
    	// The left table is copied and its headers qualified, as in the non-join path.
    	Sheet temp = createTempSheet();
		SheetHelper.copySheet(sheet, temp);
		sheet = temp;
		Table from = (Table) this.select.getFromItem();
		updateColumnNames(sheet,from);
		if (select.getJoins()==null && select.getJoins().isEmpty()) {
			return sheet;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("joins -> "+select.getJoins());	
		}
		// tempSheet holds one combined candidate at a time: row 0 carries the growing header of
		// all tables joined so far, and row 1 holds the left row followed by one right row. This
		// lets the ON expression resolve qualified names from both sides.
		Sheet tempSheet = createTempSheet();//copy of leftdataset
		Sheet outSheet = null;
		Row tempHeaders = tempSheet.createRow(0);
		Row sheetHeaders = sheet.getRow(0);
		SheetHelper.copyRow(sheetHeaders, tempHeaders);
		// Column offset where the next right table's headers are appended; for example, a left
		// width of 3 and a right width of 2 put the right headers in cells 3 and 4, and this
		// offset then becomes 5.
		int cellCount = sheetHeaders.getLastCellNum();
		for (Join join : select.getJoins()) {
			// Only plain and inner joins pass this check.
			if (join.isOuter() || join.isRight() || join.isLeft()) {
				throw new SQLException("join type not supported :"+join);			
			}
			
			Table t = (Table) join.getRightItem();
			//get sheet
			Sheet s = RepositoryHelper.getSheetByName(workBook,t.getName());
			if (s==null)
			{
				throw new SQLException("unknown join Sheet "+t.getName());
			}
			temp = createTempSheet();
			SheetHelper.copySheet(s, temp);
			s = temp;
			updateColumnNames(s,t);
			outSheet = createTempSheet();
			Row outHeaders = outSheet.createRow(0);
			// Right headers go after all earlier ones in tempHeaders, and the full header is then
			// copied to the output sheet.
			SheetHelper.copyRow(s.getRow(0),tempHeaders,0,s.getRow(0).getLastCellNum(),cellCount);
			SheetHelper.copyRow(tempHeaders,outHeaders);
			cellCount += s.getRow(0).getLastCellNum();
			SheetExpressionEvaluator e = null;
			Row tempRow = null;
			for (int i = 1; i <= sheet.getLastRowNum(); i++) {
				int dataCellCount = 0; 
				// Recreated as row 1 for each left row and deleted after the inner loop, so the
				// next left row starts from an empty row.
				tempRow = tempSheet.createRow(1);
				SheetHelper.copyRow(sheet.getRow(i),tempRow);
				// Right cells are placed after the left row's width, taken from the current left
				// sheet's header.
				dataCellCount = sheet.getRow(0).getLastCellNum();
				for (int j = 1; j <= s.getLastRowNum(); j++) {
					// A gap row in the right sheet is created empty so it can be copied, giving a
					// candidate with blank right-hand cells.
					if (s.getRow(j)==null)
					{
						s.createRow(j);
					}
					
					SheetHelper.copyRow(s.getRow(j),tempRow,0,s.getRow(0).getLastCellNum(), dataCellCount);
					// With no ON expression every pair is kept, as in a cross join. Otherwise the
					// evaluator runs over tempSheet, whose single data row makes entry 0 of the
					// relational result the verdict for this pair.
					Expression  exp = join.getOnExpression();
					boolean addRow = false;
					//evaluation of on
					if (exp==null)
					{
						addRow = true;
					} else
					{
						// One evaluator is created lazily and reset after each pair, so state from
						// one pair does not carry into the next.
						e = e==null? new SheetExpressionEvaluator():e;
						e.setData(tempSheet);
						exp.accept(e);
						List<Boolean> rows = e.getResponse().getRelational();
						addRow = rows.get(0).booleanValue();
						e.resetEvaluator();
					}
					if (addRow) {
						// Matching pairs are appended after the output's current last row.
						Row outRow = outSheet.createRow(outSheet.getLastRowNum() + 1);
						SheetHelper.copyRow(tempRow, outRow);
					}
				}
				//clear Current row
				SheetHelper.deleteRow(tempSheet, tempRow.getRowNum());
			}
			//move the out to temp so that next joins creates frm this
			sheet = outSheet;
		}
		
		return outSheet;
    }
    
    private final void handleWhere(Expression where, Sheet sheet)
    {
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug("evaluating where expression :"+where);	
    	}
		
		// The evaluator yields one boolean per data row, with entry i standing for sheet row i+1.
		SheetExpressionEvaluator evaluator = new SheetExpressionEvaluator();
		evaluator.setData(sheet);

		where.accept(evaluator);
		List<Boolean> filter = evaluator.getResponse().getRelational();
		// Walks backward, so any shifting caused by deleting a row only moves rows already
		// checked.
		for (int i = filter.size() - 1; i >= 0; i--) {
			if (!filter.get(i).booleanValue()) {
				// delete this rows
				SheetHelper.deleteRow(sheet, i + 1);
			}
		}
    }



    /**
     * Builds a new sheet with one column per select item. Rows are bucketed by the grouped
     * columns' values, each select expression is evaluated per bucket by GroupExpressionEvaluator,
     * and each column label's values are concatenated across buckets in first-seen order.
     */
    private final Sheet handleGroupAndHaving(List groupedColumns,
			Sheet sheet) {

    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug("grouping data based on :"+groupedColumns);
    	}
    	
		// maintain the list of distinct combinations

		Map<String, List<Row>> groups = new LinkedHashMap<String, List<Row>>();
		String key = null;

		// get the column index of groupedbycolumns
		int [] groupColumnIndexs = new int[groupedColumns.size()];
		try
		{
			for (int i=0;i<groupedColumns.size();i++)
			{
				// An unresolved grouped column becomes an IllegalStateException, which
				// getResultSet reports as SQLException.
				groupColumnIndexs[i] = SheetHelper.getColumnIndex(sheet.getRow(0),(Expression) groupedColumns.get(i));
			}
		} catch(SQLException e)
		{
			throw new IllegalStateException("unknown column ",e);
		}
		Row row = null; 
		for (int i = 1;i <= sheet.getLastRowNum();i++) {
			row = sheet.getRow(i);
			StringBuilder keyBuilder = new StringBuilder(); 
			for (int index : groupColumnIndexs)
			{
				String value = getCellValue(row.getCell(index));
				keyBuilder.append(value == null ? -1 : value.length()).append(':').append(value);
			}
			
			key = keyBuilder.toString();
			// LinkedHashMap keeps groups in the order their first row appears. The key joins the
			// grouped cells' string forms, each after its length (-1 for blank or missing cells),
			// so ('a', 'bc') and ('ab', 'c') stay two groups.
			if (!groups.containsKey(key)) {
				groups.put(key, new ArrayList<Row>());
			}
			groups.get(key).add(row);
		}

		List<String>  headers = new ArrayList<String>();
		List<List<Object>> data = new ArrayList<List<Object>>();
		
		List<SelectItem> selectItems = this.select.getSelectItems();
		if (!groups.isEmpty())
		{
			for (String group : groups.keySet()) {
				List<Row> rows = groups.get(group);
				for (SelectItem column : selectItems) {
					SelectExpressionItem item = (SelectExpressionItem) column;
					String colVal = getColValue(item);
					
					List<Object> vals = getColumnValueForGroupBy(groupedColumns,sheet.getRow(0),rows, item.getExpression());
					// Columns are keyed by label: the first group creates each column, and later
					// groups append their values to it.
					int idx = headers.indexOf(colVal);
					if (-1 ==  idx) {
						headers.add(colVal);
						data.add(new ArrayList<Object>());
						idx = headers.size()-1;
					}
					data.get(idx).addAll(vals);
				}
			}
		}else
		{
			// With no data rows there are no groups, so only headers are recorded and the result
			// has a header row alone.
			for (SelectItem column : selectItems) {
				SelectExpressionItem item = (SelectExpressionItem) column;
				String colVal = getColValue(item);
				headers.add(colVal);
			}			
		}

		int dataSize = 0;
		int count = 0;
		// All columns must hold the same number of values; for example, if one item yields one
		// value per group and another yields two, the lengths differ and the query fails.
		for (List<Object> d : data)
		{
			if (count == 0)
			{				
				dataSize = d.size();
				count++;
			} else if (dataSize != d.size())
			{
				throw new IllegalStateException("mix types aggregated expressions used with normal,or group by only works with aggrigated function for grouping of non aggrigated columns use sort");
			}
		}
		
		sheet = createSheet( headers, data, dataSize);
		
		if (select.getHaving() != null) {
			//add sheetname to all headers
			Row r = sheet.getRow(0);
			Iterator<Cell> cells = r.cellIterator();
			Cell c;
			while(cells.hasNext())
			{
				c = cells.next();
				c.setCellValue(sheet.getSheetName()+"."+c.getStringCellValue());
			}
			
			handleWhere(select.getHaving(), sheet);
			// Prefix length to strip again; a sheet named S1 gives l = 3.
			int l = sheet.getSheetName().length()+1;
			cells = r.cellIterator();
			//strip the sheetname prefix from the headers again
			while(cells.hasNext())
			{
				c = cells.next();
				c.setCellValue(c.getStringCellValue().substring(l));
			}
		}
		return sheet;

	}
    
/**
 * Column label is the alias if present, else the item's text; one pair of matching surrounding
 * quotes is removed, so an alias written 'Total' becomes Total.
 */
private static final String getColValue(SelectExpressionItem item)
{
	String val = item.getAlias()==null?item.toString():item.getAlias().getName();
	if ((val.startsWith("\"") && val.endsWith("\"")) || (val.startsWith("'") && val.endsWith("'"))) {
		val = val.substring(1, val.length() - 1);
	}
	return val;
}

    /**
     * Evaluates each select expression over the whole sheet and rebuilds a sheet from the
     * resulting columns. DISTINCT is applied only when exactly one item is selected; with more
     * items it has no effect here.
     */
    private final Sheet handleColumns(List<SelectItem> selectItems, Sheet sheet) {
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug("removing extra columns from sheet based on select statement :"+selectItems);
    	}
		 List<String>  headers = new ArrayList<String>();
		 List<List<Object>>  data = new ArrayList<List<Object>>();
		 int dataSize = 0;
		 boolean isDistinct = false;
		 if((select.getDistinct() !=null) && (selectItems.size()==1)){
			 isDistinct  = true;
		 }
		for (int i = 0; i < selectItems.size(); i++) {
			SelectExpressionItem item = (SelectExpressionItem) selectItems.get(i);
			String col = getColValue(item);
			// just extract using column name
			List<Object>  val = getColumnValue(sheet, item.getExpression());
			headers.add(col);
			if(isDistinct){
				val = Functions.call("unique", val).getData();
			}
			data.add(val);

			// The first column sets the row count; for example, SUM(x) gives one value while x
			// gives one per row, so mixing them fails this check.
			if (i==0)
			{		
				dataSize = val.size();
			}else if (dataSize != val.size())
			{
				throw new IllegalStateException("row data size is not equal for calculated tables," +
					"one of possible reasons aggregated expressions used with normal , u can use group by");
			}
		}
		
		return createSheet(headers, data, dataSize);
		
	}

	/**
	 * Row 0 gets the labels and row i gets element i-1 of each column list; a value of a type not
	 * listed, including null, leaves the created cell blank.
	 */
	private Sheet createSheet( List<String> cols,
		List<List<Object>> dataList, int dataSize) {
		Sheet s = createTempSheet();
		Row r =null;
		Cell c = null;
		Object data;
		for (int i=0;i<=dataSize;i++) {
			r = s.createRow(i);
				if (i==0)
				{
					for (int j=0;j<cols.size();j++) {
						c = r.createCell(j);
						c.setCellValue(cols.get(j).toString());
					      c.setCellType(Cell.CELL_TYPE_STRING);

					}
				}else
				{
					for (int j=0;j<cols.size();j++) {
						
						c = r.createCell(j);
						data = dataList.get(j).get(i-1);
						if (data instanceof java.lang.Double) {
							c.setCellValue(((Double)data).doubleValue());
						} else if (data instanceof java.lang.Boolean) {
							c.setCellValue(((Boolean)data).booleanValue());
						} else if (data instanceof java.lang.String) {
							c.setCellValue(data.toString());
						}else if (data instanceof java.util.Date) {
							c.setCellValue( (java.util.Date) data);
							c.setCellStyle(c.getSheet().getWorkbook().getCellStyleAt(SheetHelper.TEMP_DATE_STYLE));
						} else if (data instanceof java.util.Calendar) {
							c.setCellValue((java.util.Calendar) data);
						} else if (data instanceof java.util.Date) {
							c.setCellValue((java.util.Date) data);
						}else if (data instanceof Long) {
							// Long and Integer are stored as doubles, the only numeric cell value
							// POI holds.
							c.setCellValue(((Long)data).doubleValue());
						}else if (data instanceof Integer) {
							c.setCellValue(((Integer)data).doubleValue());
						}
					}
				}
		}
		
		return s;
	}

	/**
	 * Sorts the data rows with a comparator over the ORDER BY list, then copies the header and the
	 * sorted rows into a new sheet.
	 */
	private final Sheet handleOrder(final List list, Sheet sheet) {
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug("order -> " + list);	
    	}
		
    	// Zero or one data row needs no sorting.
    	if (sheet.getLastRowNum() <= 1)
		{
			return sheet;
		}
		final Row headers = sheet.getRow(0);
		Comparator<Row> rc = new Comparator<Row>() {

			// Index of the ORDER BY element being compared; it advances on each tie and is reset
			// around every compare call.
			private int count = 0;

			private int compareCell(final Cell c1, final Cell c2, boolean asc) {

				// Blanks rank above any value, so ascending order puts them last and descending
				// order puts them first; for example, ascending with c1 = 5 and c2 blank returns
				// -1.
				int type = c1.getCellType();
				int sign = asc ? 1 : -1;
				int result = 0;
				//if type of c2 is blank then c1 higher, and two blanks tie
				if (c2.getCellType()==Cell.CELL_TYPE_BLANK)
				{
					return type==Cell.CELL_TYPE_BLANK ? 0 : sign*-1;
				}
				
				switch (type) {
				case Cell.CELL_TYPE_BLANK:
					result = sign * 1;//assume the as higher number to space
					break;
				case Cell.CELL_TYPE_NUMERIC:
					result = sign*Double.valueOf(c1.getNumericCellValue())
							.compareTo(Double.valueOf(c2.getNumericCellValue()));
					break;
				case Cell.CELL_TYPE_STRING:
					result = sign*c1.getStringCellValue().compareTo(c2.getStringCellValue());
					break;
				case Cell.CELL_TYPE_BOOLEAN:
					result = sign*Boolean.valueOf(c1.getBooleanCellValue()).compareTo(
							Boolean.valueOf(c2.getBooleanCellValue()));
					break;
				}

				return result;
			}

			private int compareRow(Row o1, Row o2) throws SQLException {
				OrderByElement orderElement = (OrderByElement) list.get(count);
				Column c = (Column) orderElement.getExpression();
				int columnIndex = SheetHelper.getColumnIndex(headers, c);
				int i = 0;
				// If the index comes back -1 the rows tie, and later ORDER BY elements are not
				// consulted.
				if (columnIndex != -1) {

					i = compareCell(o1.getCell(columnIndex), o2
						.getCell(columnIndex), orderElement.isAsc());
					// On a tie, recurse to the next ORDER BY element; for ORDER BY a, b, column b
					// is compared only when a is equal.
					if (i == 0 && count < list.size() - 1) {
						count++;
						return compareRow(o1, o2);
					}
				}
				return i;
			}

			@Override
			public int compare(Row o1, Row o2) {
				this.count = 0;
				try {
					int i = compareRow(o1, o2);
					this.count = 0;
					return i;
				} catch (SQLException e) {
					// Collections.sort cannot pass a checked exception, so it is wrapped
					// unchecked; getResultSet turns it back into SQLException.
					throw new IllegalStateException(e);
				}
				
			}
		};

		List<Row> rows = new ArrayList<Row>();
		for (int i = 1;i <= sheet.getLastRowNum();i++) {
			rows.add(sheet.getRow(i));
		}
		
		// Collections.sort is stable, so rows equal on every key keep their sheet order.
		Collections.sort(rows, rc);
		Sheet s = createTempSheet();
		Row r = s.createRow(0);
		SheetHelper.copyRow(headers,r);
		
		
		for (int i = 0; i < rows.size(); i++) {
			r = s.createRow(i+1);
			SheetHelper.copyRow(rows.get(i),r);

		}

		return s;
	}

	/**
	 * Deletes the data rows outside the window in place; row numbers count the first data row as
	 * 1.
	 */
	private final void handleLimit(Limit limit, Sheet sheet) {
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug("limit -> rowcount: "+limit.getRowCount()+", offset:"+limit.getOffset());
    	}
		// Data rows o+1..l are kept. With row count 5 and offset 2, l is 7 and rows 3..7 remain.
		long l = limit.getRowCount() + limit.getOffset();
		long o = limit.getOffset();
		// Goes from the last row down for the same reason as handleWhere.
		for (int i = sheet.getLastRowNum();i >= 1;i--) {
			if (i <= o || i > l) {
				SheetHelper.deleteRow(sheet, i);
			}
		}

	}

    /**
     * Prefixes each header with the alias, or with the table name when there is no alias, plus a
     * dot; header NAME in table EMP aliased e becomes e.NAME. Headers are read as strings.
     */
    private static final void updateColumnNames(Sheet sheet,Table table) {
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug("updating column names to fullname");	
    	}
		String tableAlias = table.getAlias()==null?table.getName():table.getAlias().getName();
		tableAlias = tableAlias+".";
		Iterator<Cell> cells = sheet.getRow(0).cellIterator();
		Cell c;
		while(cells.hasNext())
		{
			c = cells.next();
			c.setCellValue(tableAlias+c.getStringCellValue());
		}
    }
    
	/**
	 * Evaluates the expression over every data row of the sheet and returns its value list.
	 */
	private static final List<Object> getColumnValue(Sheet sheet, Expression columnExpression)
    {
    	SheetExpressionEvaluator evaluator = new SheetExpressionEvaluator();
		evaluator.setData(sheet);
		columnExpression.accept(evaluator);
		return evaluator.getResponse().getValue();
    }
    
    /**
     * Evaluates the expression over one group's rows, given the grouped columns and the header
     * row.
     */
    private static final List<Object> getColumnValueForGroupBy(List columns,Row header,List<Row> rows, Expression columnExpression)
    {
    	GroupExpressionEvaluator evaluator = new GroupExpressionEvaluator(columns,header,rows);
		columnExpression.accept(evaluator);
		return evaluator.getResponse().getValue();
    }
    
 private static final void removeExtraSheets(Workbook wb, Sheet sheet)
 	{
	int idx = wb.getSheetIndex(sheet);
	
	// From the last index down, so a removal never shifts a sheet not yet visited.
	for(int i=wb.getNumberOfSheets()-1;i>=0;i--)
		{
		    if(i!=idx)
		    {
		        wb.removeSheetAt(i);
		    }
		}

	}
 /**
  * String form used for group keys. Numbers go through Double, so 3 becomes "3.0", and blank
  * cells, missing cells and other cell types give null.
  */
 private static String getCellValue(Cell c)
 {
	 if (c==null)
	 {
		 return null;
	 }

 	switch (c.getCellType()) {

	    case Cell.CELL_TYPE_BLANK:
	    	return null;
	    case Cell.CELL_TYPE_NUMERIC:
			return  String.valueOf(c.getNumericCellValue());		
	    case Cell.CELL_TYPE_STRING:
	    	return c.getStringCellValue();
		case Cell.CELL_TYPE_BOOLEAN:

	    	return String.valueOf(c.getBooleanCellValue());

 	}
	 return null;
	 }
}
