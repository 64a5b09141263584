// Stand-in for the node's management API: a result column and its builder.
package com.kabira.platform.management;

import com.tibco.ep.dtm.management.ColumnType;

/**
 * Name and type of a result column.
 */
public class ColumnInfo
{
    private ColumnInfo(Builder builder)
    {
        m_name = builder.m_name;
        m_type = builder.m_type;
        m_uniqueIdentifierParameter = builder.m_uniqueIdentifierParameter;
    }

    String getName()
    {
        return m_name;
    }

    private final String m_name;
    private final ColumnType m_type;
    private final String m_uniqueIdentifierParameter;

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

        public Builder withType(ColumnType type)
        {
            m_type = type;
            return this;
        }

        public Builder withUniqueIdentifierParameter(String parameter)
        {
            m_uniqueIdentifierParameter = parameter;
            return this;
        }

        public ColumnInfo build()
        {
            return new ColumnInfo(this);
        }

        public void reset()
        {
            m_name = null;
            m_type = null;
            m_uniqueIdentifierParameter = null;
        }

        private String m_name;
        private ColumnType m_type;
        private String m_uniqueIdentifierParameter;
    }
}
