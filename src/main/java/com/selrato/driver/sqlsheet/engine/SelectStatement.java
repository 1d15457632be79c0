package com.selrato.driver.sqlsheet.engine;

/**
 * 
 * 
 * This interface has the event and methods that will allow concrete
 * implementations to deal with the SELECT type of bare-bones database
 * statements.
 *
 */
public interface SelectStatement extends ParsedStatement 
{
    
}
