// Stand-in for the node's management API: the default value of a command parameter.
package com.kabira.platform.management;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Default value of an omitted parameter, as an admin would type it.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Default
{
    String value();
}
