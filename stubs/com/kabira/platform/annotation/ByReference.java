// Stand-in for the host's marker of a field kept by reference rather than copied; a marker only.
package com.kabira.platform.annotation;

/**
 * Marks a field that is kept by reference.
 */
public @interface ByReference
{
}
