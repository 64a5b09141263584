// Stand-in for the stream engines running in the node. It reads the deployed application from a
// text file, one stream a line: "engine container stream input|output field type, field type, ...".
// Each application passes its input tuples through: a tuple enqueued into an input stream flows on
// to every output stream of the same engine and container with the same schema, which counts it and
// hands it to the subscribers whose predicate (a JEXL expression over the field names) it passes.
package com.streambase.sb;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The streams of the running engines.
 */
public class StreamEngines
{
    /**
     * One stream of a running engine; count is the number of tuples it has seen.
     */
    public static class Stream
    {
        Stream(String line)
        {
            String[] words = line.trim().split("\\s+", 5);
            engine = words[0];
            container = words[1];
            name = words[2];
            input = words[3].equals("input");
            String[] fields = words[4].split(",");
            fieldNames = new String[fields.length];
            fieldTypes = new String[fields.length];
            for (int i = 0; i < fields.length; i++)
            {
                String[] field = fields[i].trim().split("\\s+");
                fieldNames[i] = field[0];
                fieldTypes[i] = field[1];
                fields[i] = field[0] + " " + field[1];
            }
            schema = "(" + String.join(", ", fields) + ")";
        }

        public final String engine;
        public final String container;
        public final String name;
        public final boolean input;
        public final String[] fieldNames;
        public final String[] fieldTypes;
        public final String schema;
        public long count;
        private final List<Consumer<Object[]>> m_subscribers = new ArrayList<>();
    }

    /**
     * Replaces the running application with the one in file.
     */
    public static void load(Path file) throws IOException
    {
        s_streams.clear();
        for (String line : Files.readAllLines(file))
        {
            if (!line.isBlank())
            {
                s_streams.add(new Stream(line));
            }
        }
    }

    public static List<Stream> streams()
    {
        return s_streams;
    }

    public static void enqueue(Stream stream, Object[] tuple)
    {
        stream.count++;
        for (Stream output : s_streams)
        {
            if (stream.input && !output.input && output.engine.equals(stream.engine)
                && output.container.equals(stream.container) && output.schema.equals(stream.schema))
            {
                enqueue(output, tuple);
            }
        }
        for (Consumer<Object[]> subscriber : stream.m_subscribers)
        {
            subscriber.accept(tuple);
        }
    }

    /**
     * Hands each later tuple of stream that passes predicate to subscriber; a predicate that does
     * not parse throws IllegalArgumentException.
     */
    public static void subscribe(Stream stream, String predicate, Consumer<Object[]> subscriber)
    {
        final JexlExpression expression;
        try
        {
            expression = s_jexl.createExpression(predicate);
        }
        catch (JexlException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        stream.m_subscribers.add(tuple ->
        {
            MapContext context = new MapContext();
            for (int i = 0; i < tuple.length; i++)
            {
                context.set(stream.fieldNames[i], tuple[i]);
            }
            if (Boolean.TRUE.equals(evaluate(expression, context)))
            {
                subscriber.accept(tuple);
            }
        });
    }

    private static Object evaluate(JexlExpression expression, MapContext context)
    {
        try
        {
            return expression.evaluate(context);
        }
        catch (JexlException e)
        {
            // A predicate that fails on a tuple, e.g. over a null field, does not pass it.
            return null;
        }
    }

    private static final List<Stream> s_streams = new ArrayList<>();
    private static final JexlEngine s_jexl = new JexlBuilder().create();
}
