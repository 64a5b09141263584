// Stand-in for the node's management API: marks a method as an admin command of the same name.
package com.kabira.platform.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An admin command; a streaming command runs on until its client disconnects.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command
{
    String description();

    boolean hasStreamingResults() default false;
}
