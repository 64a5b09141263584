/*
 * Extends Result with one stream's kind as text, its enqueue and dequeue permissions, its next
 * tuple number and its schema text.
 */
package com.tibco.ep.sb.administration.common;

/**
 * A stream found in an engine. streamType is "input" or "output"; nextTuple is one past the count
 * of tuples the stream has seen.
 */
public class StreamResult extends Result
{
    public StreamResult(String engineName, String containerName, String entityName, boolean input,
        long nextTuple, String schema)
    {
        super(engineName, containerName, entityName);
        // enqueue and dequeue both derive from input, so they are always opposite: an input stream
        // allows only enqueue and an output stream allows only dequeue.
        this.streamType = input ? "input" : "output";
        this.enqueue = input;
        this.dequeue = !input;
        this.nextTuple = nextTuple;
        this.schema = schema;
    }

    public final String streamType;
    public final boolean enqueue;
    public final boolean dequeue;
    public final long nextTuple;
    public final String schema;
}
