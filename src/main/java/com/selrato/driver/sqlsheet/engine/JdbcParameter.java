package com.selrato.driver.sqlsheet.engine;

/**
 * used to denote the values .
 *
 */
public class JdbcParameter {
	/**
	 * Marker for parameter values. The private constructor means this is the only instance
	 * created.
	 */
	public static JdbcParameter INSTANCE = new JdbcParameter();

	private JdbcParameter() {

	}

}
