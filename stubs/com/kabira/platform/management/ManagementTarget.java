// Stand-in for the node's management API: names a management target.
package com.kabira.platform.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A management target; admin commands address it by its name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ManagementTarget
{
    ManagedEntity[] managedEntities();

    String name();

    String description();
}
