// Stand-in for the node's management column types: the ones this plug-in uses.
package com.tibco.ep.dtm.management;

/**
 * Type of a result column.
 */
public enum ColumnType
{
    STRING,
    BOOLEAN,
    LONG
}
