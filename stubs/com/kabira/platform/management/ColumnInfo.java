// Stand-in for the node's management API: a result column and its builder.
package com.kabira.platform.management;

import com.tibco.ep.dtm.management.ColumnType;

/**
 * A result column; this stand-in keeps only its name, which the node prints.
 */
public class ColumnInfo
{
    private ColumnInfo(Builder builder)
    {
        m_name = builder.m_name;
    }

    String getName()
    {
        return m_name;
    }

    private final String m_name;

    /**
     * Builds a column; reset clears what was set.
     */
    public static class Builder
    {
        public Builder withName(String name)
        {
            m_name = name;
            return this;
        }

        /**
         * This stub ignores the type, which the real builder records with the column.
         */
        public Builder withType(ColumnType type)
        {
            return this;
        }

        public Builder withUniqueIdentifierParameter(String parameter)
        {
            return this;
        }

        public ColumnInfo build()
        {
            return new ColumnInfo(this);
        }

        public void reset()
        {
            m_name = null;
        }

        private String m_name;
    }
}
