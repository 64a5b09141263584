// Stand-in for the node's managed entity kinds: the one this plug-in uses.
package com.kabira.platform.management;

/**
 * Kind of entity a management target manages.
 */
public enum ManagedEntity
{
    STREAMS
}
