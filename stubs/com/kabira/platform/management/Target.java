// Stand-in for the node's management API: the base of a management target, and the registry of
// targets that the node stand-in (Node) runs admin commands on. Output goes to the admin client,
// here the streams that Node hands in.
package com.kabira.platform.management;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A management target: one instance runs one admin command.
 */
public abstract class Target
{
    /**
     * Registers a target under the name of its ManagementTarget annotation.
     */
    public static void register(Class<? extends Target> target)
    {
        s_targets.put(target.getAnnotation(ManagementTarget.class).name(), target);
    }

    public static void unregister(String name)
    {
        s_targets.remove(name);
    }

    /**
     * The target registered under a name, or null.
     */
    public static Class<? extends Target> find(String name)
    {
        return s_targets.get(name);
    }

    protected void setColumns(List<ColumnInfo> columns)
    {
        List<String> names = new ArrayList<>();
        for (ColumnInfo column : columns)
        {
            names.add(column.getName());
        }
        m_out.println(String.join("\t", names));
    }

    protected void addRow(String[] row)
    {
        m_out.println(String.join("\t", row));
    }

    protected void commandComplete()
    {
        m_running = false;
    }

    protected void commandFailed(String message)
    {
        m_err.println(message);
        m_running = false;
    }

    /**
     * Called when the admin client of a streaming command goes away.
     */
    protected void disconnected()
    {
    }

    /**
     * The text of each input parameter, in parameter order.
     */
    protected String[] resourceData;

    PrintStream m_out;
    PrintStream m_err;
    boolean m_running = true;

    private static final Map<String, Class<? extends Target>> s_targets = new HashMap<>();
}
