/*
 * Parses SQL text with JSqlParser and sorts the result by statement kind. A select keeps every
 * table name the statement mentions, an insert has its column names and VALUES expressions turned
 * into plain Java values, and a create table has its column names and type names pulled out. Each
 * result keeps the parsed JSqlParser statement next to these lists, so later steps can read
 * either. Insert values come out as String, Double, null or the JdbcParameter marker for each ?.
 */
package com.selrato.driver.sqlsheet.engine;

import java.io.StringReader;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.util.TablesNamesFinder;

import org.apache.log4j.Logger;

/**
 * Turns SQL text into the ParsedStatement that runs it: a SelectStatement, an
 * InsertIntoStatement or a CreateTableStatement.
 */
public final class SqlParser {

	private static final Logger LOGGER = Logger.getLogger(SqlParser.class);

	private SqlParser() {
	}

	/**
	 * UPDATE, DELETE and every other statement give SQLFeatureNotSupportedException.
	 */
	public static ParsedStatement parse(String sql) throws SQLException {
		// The guard skips building the message string when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("parsing :" + sql);
		}
		Statement statement;
		try {
			// A new parser manager is made per call; a syntax error comes back as an SQLException
			// with the parser's exception as its cause.
			statement = new CCJSqlParserManager().parse(new StringReader(sql));
		} catch (JSQLParserException e) {
			throw new SQLException("cannot parse :" + sql, e);
		}
		if (statement instanceof Select) {
			return new ParsedSelect(new TablesNamesFinder().getTableList((Select) statement), statement);
		}
		if (statement instanceof Insert) {
			Insert insert = (Insert) statement;
			// Only an items list that is an ExpressionList, the form written as VALUES (...), is
			// accepted; any other items list is refused.
			if (!(insert.getItemsList() instanceof ExpressionList)) {
				throw new SQLFeatureNotSupportedException("only INSERT ... VALUES (...) is supported");
			}
			// Only bare column names are kept, so a qualified t.c becomes c; with no column list
			// this stays empty, the form RepositoryHelper.insert takes as header order.
			List<String> columns = new ArrayList<String>();
			if (insert.getColumns() != null) {
				for (Column column : insert.getColumns()) {
					columns.add(column.getColumnName());
				}
			}
			List<Object> values = new ArrayList<Object>();
			// Values keep their written order, so position i lines up with column i; a value
			// toValue cannot convert throws before any result is built.
			for (Expression expression : ((ExpressionList) insert.getItemsList()).getExpressions()) {
				values.add(toValue(expression));
			}
			return new ParsedInsert(insert.getTable().getName(), columns, values, statement);
		}
		if (statement instanceof CreateTable) {
			CreateTable create = (CreateTable) statement;
			List<String> columns = new ArrayList<String>();
			List<String> types = new ArrayList<String>();
			for (ColumnDefinition definition : create.getColumnDefinitions()) {
				columns.add(definition.getColumnName());
				// Only the type name is kept, not its arguments.
				types.add(definition.getColDataType().getDataType());
			}
			return new ParsedCreateTable(create.getTable().getName(), columns, types, statement);
		}
		throw new SQLFeatureNotSupportedException("statement not supported :" + sql);
	}

	/**
	 * Quoted text gives String, a number Double, NULL null and ? the JdbcParameter marker.
	 */
	private static Object toValue(Expression expression) throws SQLException {
		if (expression instanceof StringValue) {
			return ((StringValue) expression).getValue();
		} else if (expression instanceof LongValue) {
			// Integer literals become Double, so 5 yields 5.0 and every number leaves here as a
			// Double whatever its spelling.
			return ((LongValue) expression).getValue() * 1.0;
		} else if (expression instanceof DoubleValue) {
			return ((DoubleValue) expression).getValue();
		} else if (expression instanceof NullValue) {
			return null;
		} else if (expression instanceof net.sf.jsqlparser.expression.JdbcParameter) {
			return JdbcParameter.INSTANCE;
		} else if (expression instanceof SignedExpression) {
			SignedExpression signed = (SignedExpression) expression;
			// The inner value is converted first: -5 gives 5.0, then -5.0. A + sign returns the
			// value unchanged, and a sign on anything that is not a number, such as a quoted
			// string, falls through to the exception.
			Object value = toValue(signed.getExpression());
			if (value instanceof Double) {
				return signed.getSign() == '-' ? -(Double) value : value;
			}
		}
		throw new SQLFeatureNotSupportedException("value not supported :" + expression);
	}

	/**
	 * Common holder for the three results, fixed at construction; the getters return the lists as
	 * given, not copies.
	 */
	private static class Parsed implements ParsedStatement {

		private final Type type;
		private final List<String> tables;
		private final Statement statement;

		Parsed(Type type, List<String> tables, Statement statement) {
			this.type = type;
			this.tables = tables;
			this.statement = statement;
		}

		@Override
		public Type getType() {
			return type;
		}

		@Override
		public List<String> getTables() {
			return tables;
		}

		@Override
		public Statement getStatement() {
			return statement;
		}

		/**
		 * For an insert or create this is the only table; for a select it is the first one found.
		 * An empty list makes get(0) throw IndexOutOfBoundsException.
		 */
		public String getTable() {
			return tables.get(0);
		}
	}

	private static final class ParsedSelect extends Parsed implements SelectStatement {

		ParsedSelect(List<String> tables, Statement statement) {
			super(Type.SELECT, tables, statement);
		}
	}

	private static final class ParsedInsert extends Parsed implements InsertIntoStatement {

		private final List<String> columns;
		private final List<Object> values;

		ParsedInsert(String table, List<String> columns, List<Object> values, Statement statement) {
			// The single table name goes into an immutable one-element list.
			super(Type.INSERT, Collections.singletonList(table), statement);
			this.columns = columns;
			this.values = values;
		}

		@Override
		public List<String> getColumns() {
			return columns;
		}

		@Override
		public List<Object> getValues() {
			return values;
		}
	}

	private static final class ParsedCreateTable extends Parsed implements CreateTableStatement {

		private final List<String> columns;
		private final List<String> types;

		ParsedCreateTable(String table, List<String> columns, List<String> types, Statement statement) {
			super(Type.CREATE, Collections.singletonList(table), statement);
			this.columns = columns;
			this.types = types;
		}

		@Override
		public List<String> getColumns() {
			return columns;
		}

		@Override
		public List<String> getTypes() {
			return types;
		}
	}
}
