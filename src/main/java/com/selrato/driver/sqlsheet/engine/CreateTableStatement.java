/*
 * Exposes a parsed CREATE TABLE statement's table name, column names and type names.
 */
package com.selrato.driver.sqlsheet.engine;

import java.util.List;

public interface CreateTableStatement extends ParsedStatement{
    public String getTable();
    public List<String> getColumns();
    public List<String> getTypes();
}
