// Stand-in for the host's marker of a method that runs pinned to its caller's thread; a marker only.
package com.kabira.internal;

/**
 * Marks a method that runs in the thread of its caller.
 */
public @interface Pinned
{
}
