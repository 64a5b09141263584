// Stand-in for the host's asynchronous method marker; here such a method simply runs in the caller's thread.
package com.kabira.platform.annotation;

/**
 * Marks a method that the host runs asynchronously.
 */
public @interface Asynchronous
{
}
