/*
 * Marks this package's driver type as a plain java.sql.Driver and adds no methods of its own.
 */
package com.selrato.driver.sqlsheet;

public interface Driver extends java.sql.Driver {
}
