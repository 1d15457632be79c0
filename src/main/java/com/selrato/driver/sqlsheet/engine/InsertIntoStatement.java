/*
 * Describes a parsed INSERT by its target table, column names and values.
 */
package com.selrato.driver.sqlsheet.engine;

import java.util.List;

public interface InsertIntoStatement extends ParsedStatement {

	public String getTable();

	public List<String> getColumns();

	public List<Object> getValues();
}
