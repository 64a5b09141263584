/*
 * Builds ColumnInfo objects from parallel lists of column names and types and declares them,
 * through the inherited setColumns, as the result columns of an administration command.
 */
package com.tibco.ep.sb.administration.common;

import com.kabira.platform.management.ColumnInfo;
import com.kabira.platform.management.Target;
import com.tibco.ep.dtm.management.ColumnType;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the administration targets.
 */
public abstract class BaseTarget extends Target
{
    /**
     * Declares the result columns from parallel lists of names and types.
     */
    protected void setColumns(List<String> names, List<ColumnType> types)
    {
        ColumnInfo.Builder builder = new ColumnInfo.Builder();
        List<ColumnInfo> columns = new ArrayList<>();
        for (int i = 0; i < names.size(); i++)
        {
            // One builder is reused for every column, so it is reset before each build. Types must
            // be at least as long as names, or types.get(i) throws IndexOutOfBoundsException;
            // extra types are ignored.
            builder.reset();
            columns.add(builder.withName(names.get(i)).withType(types.get(i)).build());
        }
        setColumns(columns);
    }
}
