// Stand-in for the stream engine's entity types: the ones this plug-in uses.
package com.streambase.sb;

/**
 * Kind of entity to look up in an engine.
 */
public enum EntityType
{
    STREAM,
    INPUT_STREAMS,
    OUTPUT_STREAMS
}
