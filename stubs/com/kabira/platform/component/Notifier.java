// Stand-in for the node's component lifecycle listener; the node stand-in (Node) calls it.
package com.kabira.platform.component;

/**
 * Receives the lifecycle events of a component.
 */
public abstract class Notifier
{
    /**
     * Called before configuration is loaded.
     */
    public void preConfigurationInitialize()
    {
    }

    /**
     * Called after configuration has terminated.
     */
    public void postConfigurationTerminate()
    {
    }
}
