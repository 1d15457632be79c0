/*
 * Gives access to a JSqlParser statement with its kind (select, insert, update, delete or create)
 * and its table names.
 */
package com.selrato.driver.sqlsheet.engine;

import java.util.List;

import net.sf.jsqlparser.statement.Statement;

/**
 * utility for JSqlParser
 *
 */
public interface ParsedStatement {
	enum Type {
		SELECT, INSERT, UPDATE, DELETE, CREATE
	}

	public Type getType();

	public List<String> getTables();

	public Statement getStatement();
}
