/*
 * Holds the engine, container and name of one entity found in an engine, as final public fields
 * that StreamResult extends.
 */
package com.tibco.ep.sb.administration.common;

/**
 * An entity found in an engine: the engine, its container and the entity's name.
 */
public class Result
{
    public Result(String engineName, String containerName, String entityName)
    {
        this.engineName = engineName;
        this.containerName = containerName;
        this.entityName = entityName;
    }

    public final String engineName;
    public final String containerName;
    public final String entityName;
}
