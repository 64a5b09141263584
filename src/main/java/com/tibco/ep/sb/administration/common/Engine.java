/*
 * Links admin commands to the engines' streams, all looked up in the shared StreamEngines list.
 * findTargets turns the streams that match an engine, a path and a kind into StreamResult rows.
 * enqueue parses one CSV line, converts each field to its schema type and pushes the tuple into an
 * input stream. dequeue subscribes a StreamTarget so that each tuple that passes a predicate comes
 * back as one CSV line. Both enqueue and dequeue build their CSV format from the same null string
 * and quote character.
 */
package com.tibco.ep.sb.administration.common;

import com.streambase.sb.EntityType;
import com.streambase.sb.StreamEngines;
import com.streambase.sb.StreamEngines.Stream;
import com.tibco.ep.sb.administration.stream.StreamTarget;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Finds, feeds and reads the streams of the engines running in this node.
 */
public class Engine
{
    /**
     * Formats of a tuple as text.
     */
    public enum FORMAT
    {
        csv
    }

    /**
     * These are String.format templates. Their placeholders are, in order: the engine; the line
     * and the parser's message; the value, field and type; the expected and found counts; the
     * predicate and the parser's message.
     */
    static final String UNKNOWN_ENGINE = "Engine '%s' is not running";
    static final String INVALID_LINE = "Line '%s' is invalid, '%s'";
    static final String INVALID_VALUE = "Value '%s' of field '%s' is not a valid %s";
    static final String FIELD_COUNT = "Expected %d fields, found %d";
    static final String INVALID_WHERE = "Predicate '%s' is invalid, '%s'";

    /**
     * Finds the streams of type matching engine and path; "" matches every engine or path, and a
     * path without a container names the container "default".
     */
    public static Result[] findTargets(String engine, String path, EntityType type) throws TargetException
    {
        List<Stream> streams = StreamEngines.streams();
        // Only an unknown non-empty engine is an error. A known engine whose streams match no path
        // or type just gives an empty array.
        if (!engine.isEmpty() && streams.stream().noneMatch(stream -> stream.engine.equals(engine)))
        {
            throw new TargetException(String.format(UNKNOWN_ENGINE, engine));
        }
        // Tracing the split: "default.Out" gives dot 7, container "default" and name "Out". "In"
        // gives dot -1, so container is "default" and substring(0) keeps "In".
        final int dot = path.indexOf('.');
        final String container = (dot < 0) ? "default" : path.substring(0, dot);
        final String name = path.substring(dot + 1);

        List<Result> results = new ArrayList<>();
        for (Stream stream : streams)
        {
            // STREAM accepts both kinds. For any other type, stream.input must equal whether
            // INPUT_STREAMS was asked for, so OUTPUT_STREAMS keeps only output streams.
            if ((engine.isEmpty() || stream.engine.equals(engine))
                && (path.isEmpty() || (stream.container.equals(container) && stream.name.equals(name)))
                && ((type == EntityType.STREAM) || (stream.input == (type == EntityType.INPUT_STREAMS))))
            {
                // For example, a stream whose count is 4 is reported with nextTuple 5. Rows keep
                // the order of the loaded streams list.
                results.add(new StreamResult(stream.engine, stream.container, stream.name, stream.input,
                    stream.count + 1, stream.schema));
            }
        }
        return results.toArray(new Result[0]);
    }

    /**
     * Enqueues one CSV line into a stream; returns a warning when the line's field count differs
     * from the schema's, else "".
     */
    public static String enqueue(String engine, String container, String stream, FORMAT format,
        String nullString, char quoteCharacter, String line) throws TargetException
    {
        // Engine and container must match exactly here, unlike in findTargets. When no stream
        // matches, find throws NoSuchElementException rather than TargetException.
        final Stream target = find(engine, container, stream);
        final List<String> fields;
        try (CSVParser parser = CSVParser.parse(line, csvFormat(nullString, quoteCharacter)))
        {
            List<CSVRecord> records = parser.getRecords();
            // Only the first record of the line is used. An empty line has no record, so it gives
            // zero fields.
            fields = records.isEmpty() ? List.of() : records.get(0).toList();
        }
        catch (IOException | UncheckedIOException e)
        {
            throw new TargetException(String.format(INVALID_LINE, line, e.getMessage()));
        }

        // The tuple always has the schema's width: missing trailing fields stay null and extra
        // fields are dropped. For example, "A,1.5" in a three-field schema gives {"A", 1.5, null}
        // and the warning "Expected 3 fields, found 2".
        Object[] tuple = new Object[target.fieldNames.length];
        for (int i = 0; (i < tuple.length) && (i < fields.size()); i++)
        {
            // A field that fails to convert throws before anything is enqueued, so the stream's
            // count is left unchanged.
            tuple[i] = convert(target.fieldNames[i], target.fieldTypes[i], fields.get(i));
        }
        StreamEngines.enqueue(target, tuple);
        // A mismatched field count has still enqueued the tuple; the mismatch only turns the
        // result from "" into a warning.
        return (fields.size() == tuple.length) ? "" : String.format(FIELD_COUNT, tuple.length, fields.size());
    }

    /**
     * Subscribes target to a stream's tuples that pass where; each arrives at target as one CSV
     * line.
     */
    public static void dequeue(String engine, String container, String stream, FORMAT format,
        String nullString, char quoteCharacter, String where, StreamTarget target) throws TargetException
    {
        // The format is built once and then shared by every tuple that the subscription delivers.
        final CSVFormat csvFormat = csvFormat(nullString, quoteCharacter);
        final String path = container + "." + stream;
        try
        {
            // Only an IllegalArgumentException from subscribe, such as a predicate that does not
            // parse, becomes a TargetException. Each delivered tuple is stamped with the time it
            // arrives and reported under the path container.stream, for example "default.Out".
            StreamEngines.subscribe(find(engine, container, stream), where,
                tuple -> target.dequeue(engine, path, new Date(), csvFormat.format(tuple)));
        }
        catch (IllegalArgumentException e)
        {
            throw new TargetException(String.format(INVALID_WHERE, where, e.getMessage()));
        }
    }

    /**
     * The first stream whose engine, container and name all match wins. orElseThrow with no
     * argument throws NoSuchElementException when none matches.
     */
    private static Stream find(String engine, String container, String stream)
    {
        return StreamEngines.streams().stream()
            .filter(s -> s.engine.equals(engine) && s.container.equals(container) && s.name.equals(stream))
            .findFirst().orElseThrow();
    }

    /**
     * This keeps the default comma-separated format and replaces only the quote character and the
     * text that means null. With nullstring NONE, a NONE field reads as null and a null value
     * prints as NONE.
     */
    private static CSVFormat csvFormat(String nullString, char quoteCharacter)
    {
        return CSVFormat.DEFAULT.builder().setQuote(quoteCharacter).setNullString(nullString).get();
    }

    /**
     * A null value, meaning the null string, stays null whatever the type. "int", "long" and
     * "double" parse with valueOf, "boolean" accepts only exactly "true" or "false", and any other
     * type name keeps the text unchanged. For example, "x" for field price of type double gives
     * "Value 'x' of field 'price' is not a valid double".
     */
    private static Object convert(String field, String type, String value) throws TargetException
    {
        if (value == null)
        {
            return null;
        }
        try
        {
            switch (type)
            {
                case "int":
                    return Integer.valueOf(value);
                case "long":
                    return Long.valueOf(value);
                case "double":
                    return Double.valueOf(value);
                case "boolean":
                    // Any other spelling, such as "TRUE" or "yes", breaks out of the switch and
                    // reaches the same throw as a number that does not parse.
                    if (value.equals("true") || value.equals("false"))
                    {
                        return Boolean.valueOf(value);
                    }
                    break;
                default:
                    return value;
            }
        }
        catch (NumberFormatException e)
        {
            // reported below
        }
        throw new TargetException(String.format(INVALID_VALUE, value, field, type));
    }
}
