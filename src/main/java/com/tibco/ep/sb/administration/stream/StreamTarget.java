/*
 * Provides the "stream" management target with three commands: display, enqueue and dequeue.
 * display looks up streams through Engine.findTargets and adds one row per stream, using the
 * columns that setColumns built. enqueue checks its options and targets, copies them into fields
 * and hands off to doEnqueue, which reads the request text line by line and enqueues each line
 * into every matching input stream. dequeue checks its options, keeps only streams that allow
 * dequeue, sets the row layout and starts Engine.dequeue on each one. Tuples come back through the
 * four-argument dequeue overload as rows, and disconnected ends the command. The fields must be
 * set before the asynchronous or callback code reads them.
 */
package com.tibco.ep.sb.administration.stream;

import com.kabira.internal.Pinned;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.management.ColumnInfo;
import com.kabira.platform.management.Command;
import com.kabira.platform.management.Default;
import com.kabira.platform.management.ManagedEntity;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Parameter;
import com.streambase.sb.EntityType;
import com.tibco.ep.dtm.management.ColumnType;
import com.tibco.ep.sb.administration.common.BaseTarget;
import com.tibco.ep.sb.administration.common.Engine;
import com.tibco.ep.sb.administration.common.Result;
import com.tibco.ep.sb.administration.common.StreamResult;
import com.tibco.ep.sb.administration.common.TargetException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@ManagementTarget(
    managedEntities = ManagedEntity.STREAMS,
    name = "stream",
    description = "Manage streams"
)
public class StreamTarget extends BaseTarget
{
    /**
     * Each of these message templates is filled with String.format; INVALID_FORMAT takes the bad
     * pattern and then the exception message.
     */
    static final String INVALID_QUOTE = "Quote character '%s' must be single character";
    static final String INVALID_FORMAT = "Timestamp format '%s' is invalid, '%s'";
    static final String INVALID_ENQUEUE = "Path '%s' does not support enqueue";
    static final String INVALID_DEQUEUE = "Path '%s' does not support dequeue";
    
    /**
     * These column names are shared by the display, enqueue and dequeue layouts.
     */
    static final String COLUMN_ENGINE = "Engine";
    static final String COLUMN_PATH = "Path";
    static final String COLUMN_SCHEMA = "Schema";
    static final String COLUMN_TOTAL_TUPLES = "Total Tuples";
    static final String COLUMN_DEQUEUE = "Dequeue";
    static final String COLUMN_ENQUEUE = "Enqueue";
    static final String COLUMN_TYPE = "Type";
    static final String COLUMN_WARNING = "Warning";
    static final String COLUMN_TIMESTAMP = "Timestamp";
    static final String COLUMN_TUPLE = "Tuple";
    
    /**
     * The lower-case constant names match the type parameter's values, including its "all"
     * default; display maps each one to an EntityType.
     */
    enum STREAM_TYPE {
        input,
        output,
        all
    }
    
    /**
     * display
     * @param engine String
     * @param path String
     * @param type STREAM_TYPE
     * @param detailed Boolean
     * @param schema Boolean
     */
    @Command(
        description="Display information on streams"
    )
    public void display(
        @Parameter(
            name="engine",
            description="Engine name to target the command. If unset, default is all engines.",
            required=false,
            defaultValue=@Default("")
        )
        String engine,
        @Parameter(
            name="path",
            description="Container and module path to target the command. If unset, default is all paths. "
                + "The default container may be omitted.",
            required=false,
            defaultValue=@Default("")
        )
        String path,
        @Parameter(
            name="type",
            description="Type of stream to display. The default of all includes both input and output streams.",
            required=false,
            defaultValue=@Default("all")
        )
        STREAM_TYPE type,
        @Parameter(
            name="detailed",
            description="If true, include detailed information",
            required=false,
            defaultValue=@Default("false")
        )
        Boolean detailed,
        @Parameter(
            name="schema",
            description="Deprecated parameter, use detailed instead to display schema information",
            required=false,
            defaultValue=@Default("false")
        )
        Boolean schema)
    {     
        // Columns are declared before any row is added, and each row below must add values in the
        // same order and number as these columns.
        setColumns(detailed, schema);
        
        Result[] results;
        try
        {
            // input and output select the matching stream entity type, and all (the default) falls
            // to EntityType.STREAM.
            if (type == STREAM_TYPE.input)
            {
                results = Engine.findTargets(engine, path, EntityType.INPUT_STREAMS);
            }
            else if (type == STREAM_TYPE.output)
            {
                results = Engine.findTargets(engine, path, EntityType.OUTPUT_STREAMS);
            }
            else
            {
                results = Engine.findTargets(engine, path, EntityType.STREAM);
            }
        }
        catch(TargetException e)
        {
            // On a lookup failure the command fails and returns, so commandComplete is not
            // reached.
            commandFailed(e.getMessage());
            return;
        }
            
        for (Result result : results)
        {
            // The assert only runs with assertions enabled; otherwise a Result of another type
            // would make the cast below throw ClassCastException.
            assert result instanceof StreamResult : result.toString();
            
            StreamResult streamResult = (StreamResult)result;
            
            List<String> data = new ArrayList<>();
           
            //engine and path are always included
            data.add(result.engineName);
            // The path is the container and entity joined by a dot, e.g. container "default" and
            // entity "In" give "default.In".
            data.add(result.containerName + "." + result.entityName);
            
            if (detailed)
            {
                // The order here (Type, Enqueue, Dequeue, Total Tuples, Schema) must match the
                // detailed branch of setColumns.
                data.add(streamResult.streamType);
                data.add(String.valueOf(streamResult.enqueue));
                data.add(String.valueOf(streamResult.dequeue));
                // The total shown is nextTuple minus one, so a nextTuple of 11 is displayed as 10.
                data.add(String.valueOf(streamResult.nextTuple-1));
                data.add(streamResult.schema);
            }

            // If detailed and schema are both true, the schema is added twice, which matches the
            // two Schema columns setColumns builds in that case.
            if (schema)
            {
                data.add(streamResult.schema);
            }
                               
            addRow(data.toArray(new String[0]));
        }
        
        commandComplete();
    }
    
    /**
     * setColumns
     * @param detailed boolean
     * @param schema boolean
     */
    private void setColumns(boolean detailed, boolean schema)
    {
        // One builder is reused for every column, and builder.reset() runs before each column
        // after the first.
        ColumnInfo.Builder builder = new ColumnInfo.Builder();
        List<ColumnInfo> columns = new ArrayList<>();
                 
        // Only Engine and Path are built with a unique-identifier parameter, naming the engine and
        // path command parameters.
        columns.add(builder.withName(COLUMN_ENGINE)
                .withType(ColumnType.STRING)
                .withUniqueIdentifierParameter("engine")
                .build());
                     
        builder.reset();
        columns.add(builder.withName(COLUMN_PATH)
                .withType(ColumnType.STRING)
                .withUniqueIdentifierParameter("path")
                .build());
        
        // Detailed columns take the same order in which display adds their values.
        if (detailed)
        {
            builder.reset();
            columns.add(builder.withName(COLUMN_TYPE)
                    .withType(ColumnType.STRING)
                    .build());
            
            builder.reset();
            // Enqueue and Dequeue are typed BOOLEAN, but display fills them with String.valueOf of
            // the boolean flags.
            columns.add(builder.withName(COLUMN_ENQUEUE)
                    .withType(ColumnType.BOOLEAN)
                    .build());
            
            builder.reset();
            columns.add(builder.withName(COLUMN_DEQUEUE)
                    .withType(ColumnType.BOOLEAN)
                    .build());

            builder.reset();
            columns.add(builder.withName(COLUMN_TOTAL_TUPLES)
                    .withType(ColumnType.LONG)
                    .build());

            builder.reset();
            columns.add(builder.withName(COLUMN_SCHEMA)
                    .withType(ColumnType.STRING)
                    .build());
        }
        
        // This Schema column is separate from the detailed one, so both flags together yield seven
        // columns.
        if (schema)
        {
            builder.reset();
            columns.add(builder.withName(COLUMN_SCHEMA)
                    .withType(ColumnType.STRING)
                    .build());
        }
        
        // This calls the list overload of setColumns, a different method from this private
        // two-boolean one.
        setColumns(columns);
    }

    /**
     * enqueue
     * @param input InputStream
     * @param engine String
     * @param path String
     * @param format Engine.FORMAT
     * @param nullstring String
     * @param quotechar String
     */
    @Command(
        description="Enqueue tuples"
    )
    public void enqueue(
        @Parameter(
                name="input",
                description="Input data. Specify a filename, or use - to indicate stdin (interactive or piped).",
                required=false,
                defaultValue=@Default("-")
                )
        InputStream input,
        @Parameter(
            name="engine",
            description="Engine name to target the command. If unset, default is all engines.",
            required=false,
            defaultValue=@Default("")
        )
        String engine,
        @Parameter(
            name="path",
            description="Container and module path to target the command. If unset, default is all input paths. "
                + "The default container may be omitted.",
            required=false,
            defaultValue=@Default("")
        )
        String path,
        @Parameter(
            name="format",
            description="Formatting of tuple.",
            required=false,
            defaultValue=@Default("csv")
        )
        Engine.FORMAT format,
        @Parameter(
            name="nullstring",
            description="Null string indicator (csv).",
            required=false,
            defaultValue=@Default("null")
        )
        String nullstring,
        @Parameter(
            name="quotechar",
            description="Quote character (csv).",
            required=false,
            defaultValue=@Default("\"")
        )
        String quotechar)
    {      
        // The quote must be exactly one character, so an empty string or a two-character string
        // such as "''" fails the command here.
        if (quotechar.length() != 1)
        {
            commandFailed(String.format(INVALID_QUOTE, quotechar));
            return;
        }
        final char quoteCharacter = quotechar.charAt(0);
        
        // Streams whose enqueue flag is set count as input, and all others count as output.
        long inputStreamCount = 0;
        long outputStreamCount = 0;
        Result[] results;
        try
        {
            results = Engine.findTargets(engine, path, EntityType.STREAM);
        }
        catch(TargetException e)
        {
            commandFailed(e.getMessage());
            return;
        }
        
        for (int i = 0; i < results.length; i++)
        {
            assert results[i] instanceof StreamResult : results[i].toString();
            
            if (((StreamResult) results[i]).enqueue)
            {
                ++inputStreamCount;
            }
            else
            {
                ++outputStreamCount;
            }
        }
        
        // The command fails only when every target found cannot enqueue. An empty lookup leaves
        // both counts at 0 and goes on to doEnqueue.
        if ((inputStreamCount == 0) && (outputStreamCount > 0))
        {
            commandFailed(String.format(INVALID_ENQUEUE, path));
            return;
        }
                        
        // Each warning row in doEnqueue has these three columns: engine, container.entity path,
        // and warning text.
        ArrayList<String>columnNames = new ArrayList<>();
        ArrayList<ColumnType>columnTypes = new ArrayList<>();
        
        columnNames.add(COLUMN_ENGINE);
        columnTypes.add(ColumnType.STRING);
        columnNames.add(COLUMN_PATH);
        columnTypes.add(ColumnType.STRING);
        columnNames.add(COLUMN_WARNING);
        columnTypes.add(ColumnType.STRING);
        
        setColumns(columnNames, columnTypes);
        
        m_inputStream = input;
        
        // doEnqueue takes no arguments, so the command's options reach it through these fields.
        m_engine = engine;
        m_path = path;
        m_format = format;
        m_nullString = nullstring;
        m_quoteCharacter = quoteCharacter;
        
        // Completion or failure of the enqueue command is reported from doEnqueue, not from this
        // method.
        doEnqueue();
    }
    
    @Asynchronous
    private void doEnqueue()
    {
        // The reader is built from the request's resource text, not from the input parameter.
        // try-with-resources closes it when reading ends or fails.
        try(BufferedReader bufferedReader = new BufferedReader(getInputStream()); )
        {
            String line;
            // Each line read is sent as one tuple, in the chosen format.
            while ((line = bufferedReader.readLine()) != null)
            {
                try
                {
                    //enqueue into all the enqueue input streams
                    for (Result result : Engine.findTargets(m_engine, m_path, EntityType.INPUT_STREAMS))
                    {                
                        // Targets are looked up again for every line, limited to input streams. If
                        // the set of matching streams changes while reading, later lines go to the
                        // new set.
                        final String warning = Engine.enqueue(result.engineName, result.containerName, result.entityName,
                                m_format, m_nullString, m_quoteCharacter, line);
                        // A null or empty warning adds no row, so rows appear only for lines that
                        // produced a warning.
                        if ((warning != null) && (!warning.isEmpty()))
                        {
                            addRow(new String[] { result.engineName, result.containerName + "." + result.entityName, warning });
                        }
                    }
                }
                catch(TargetException e)
                {
                    // A lookup or enqueue failure stops processing of all later lines and fails
                    // the command without calling commandComplete.
                    error(e.getMessage());
                    return;
                }
            }
        }
        catch(IOException e)
        {
            // A read failure also fails the command. Lines already enqueued before the failure are
            // not undone.
            error(e.getMessage());
            return;
        }
        
        // The command completes only after every line has been read and enqueued without error.
        commandComplete();
    }

    /**
     * dequeue
     * @param engine String
     * @param path String
     * @param format Engine.FORMAT
     * @param nullstring String
     * @param quotechar String
     * @param where String
     * @param timestamp Boolean
     * @param timestampformat String
     * @param verbose Boolean
     */
    @Command(
        description="Dequeue tuples",
        hasStreamingResults=true
    )
    public void dequeue(
        @Parameter(
            name="engine",
            description="Engine name to target the command. If unset, default is all engines.",
            required=false,
            defaultValue=@Default("")
        )
        String engine,
        @Parameter(
            name="path",
            description="Container and module path to target the command. If unset, default is all output paths. "
                + "The default container may be omitted.",
            required=false,
            defaultValue=@Default("")
        )
        String path,
        @Parameter(
            name="format",
            description="Formatting of tuple.",
            required=false,
            defaultValue=@Default("csv")
        )
        Engine.FORMAT format,
        @Parameter(
            name="nullstring",
            description="Null string indicator (csv).",
            required=false,
            defaultValue=@Default("null")
        )
        String nullstring,
        @Parameter(
            name="quotechar",
            description="Quote character (csv).",
            required=false,
            defaultValue=@Default("\"")
        )
        String quotechar,
        @Parameter(
            name="where",
            description="Dequeue predicate condition.",
            required=false,
            defaultValue=@Default("true")
        )
        String where,
        @Parameter(
            name="timestamp",
            description="If true, include dequeue timestamp.",
            required=false,
            defaultValue=@Default("false")
        )
        Boolean timestamp,
        @Parameter(
            name="timestampformat",
            description="Sets timestamp format ( see java SimpleDateFormat ).",
            required=false,
            defaultValue=@Default("yyyy-MM-dd HH:mm:ss.SSSZ")
        )
        String timestampformat,
        @Parameter(
            name="verbose",
            description="Includes engine and path.",
            required=false,
            defaultValue=@Default("false")
        )
        Boolean verbose)
    {
        // This has the same single-character rule as enqueue, checked before the timestamp format
        // or any target lookup.
        if(quotechar.length() != 1)
        {
            commandFailed(String.format(INVALID_QUOTE, quotechar));
            return;
        }
        final char quoteCharacter = quotechar.charAt(0);
        
        
        Result[] results;
        
        //validate timestamp format
        try
        {
            // The SimpleDateFormat constructor throws IllegalArgumentException for a pattern with
            // an unknown letter, such as "q". The format is stored in the field even if a later
            // check fails.
            m_timestampFormat = new SimpleDateFormat(timestampformat);
        }
        catch (IllegalArgumentException t)
        {
            commandFailed(String.format(INVALID_FORMAT, timestampformat, t.getMessage()));
            return;
        }
        
        //validate dequeue paths
        try
        {
            // All streams are looked up, and the loop below keeps only those whose dequeue flag is
            // set.
            results = Engine.findTargets(engine, path, EntityType.STREAM);
        }
        catch(TargetException e)
        {
            commandFailed(e.getMessage());
            return;
        }
        
        List<Result>dequeueResults = new ArrayList<>();
        for (int i = 0; i < results.length; i++)
        {
            assert results[i] instanceof StreamResult : results[i].toString();
            
            if (((StreamResult) results[i]).dequeue)
            {
                dequeueResults.add(results[i]);
            }
        }
        
        // The command fails whether the lookup was empty or found only streams that cannot
        // dequeue.
        if (dequeueResults.size() == 0)
        {
	        commandFailed(String.format(INVALID_DEQUEUE, path));
            return;
        }      
        
        // These fields set the row layout that the four-argument dequeue overload builds for each
        // tuple.
        m_verbose = verbose;        
        m_timestamp = timestamp;
        m_format = format;
        
        ArrayList<String>columnNames = new ArrayList<>();
        ArrayList<ColumnType>columnTypes = new ArrayList<>();
        
        // Column order is Engine and Path (verbose), Timestamp (timestamp), then Tuple, the same
        // order in which the overload adds values.
        if (m_verbose)
        {
            columnNames.add(COLUMN_ENGINE);
            columnTypes.add(ColumnType.STRING);
            columnNames.add(COLUMN_PATH);
            columnTypes.add(ColumnType.STRING);
        }
        
        if (m_timestamp)
        {
            columnNames.add(COLUMN_TIMESTAMP);
            columnTypes.add(ColumnType.STRING);   
        }
        
        columnNames.add(COLUMN_TUPLE);
        columnTypes.add(ColumnType.STRING);            
        
        setColumns(columnNames, columnTypes);
        
        try
        {
            //dequeue from every matching output stream
            for (Result result : dequeueResults)
            {
                // This target is passed to Engine.dequeue for each kept stream. Format, null
                // string, quote character and where predicate are passed straight through rather
                // than through fields.
                Engine.dequeue(result.engineName, result.containerName, result.entityName,
                    format, nullstring, quoteCharacter, where, this);           
            }
        }
        catch(TargetException e)
        {
            // A failure on one stream fails the command and skips the remaining streams, but
            // streams already started are not stopped here.
            commandFailed(e.getMessage());
            return;
        }
    }
    
    /**
     * Builds one result row per dequeued tuple, using the flags and format that the dequeue
     * command stored.
     */
    @Pinned
    public void dequeue(String engine, String path, Date timestamp, String tuple)
    {
        m_lock = true;
        
        ArrayList<String> data = new ArrayList<>();
        if (m_verbose)
        {
            data.add(engine);
            data.add(path);
        }
        if (m_timestamp)
        {
            // The timestamp is formatted with the pattern checked in the dequeue command, whose
            // default is "yyyy-MM-dd HH:mm:ss.SSSZ".
            data.add(m_timestampFormat.format(timestamp));
        }
        data.add(tuple);
        
        // The row's width matches the columns set by the dequeue command, from one column (Tuple
        // only) up to four.
        addRow(data.toArray(new String[0]));
    }
            
    @Override
    protected void disconnected()
    {
        // The dequeue command never calls commandComplete itself, so its streaming results end
        // here.
        commandComplete();
    }
   
    /**
     * doEnqueue uses this to report read and lookup failures; it forwards the message to
     * commandFailed.
     */
    public void error(String error)
    {
        commandFailed(error);
    }

    @Override
    public String toString()
    {
        // Lists every field and then appends the base class's own string.
        return "StreamTarget [m_verbose=" + m_verbose
                + ", m_timestamp="
                + m_timestamp
                + ", m_timestampFormat="
                + m_timestampFormat
                + ", m_format="
                + m_format
                + ", m_lock="
                + m_lock
                + ", m_inputStream="
                + m_inputStream
                + ", m_engine="
                + m_engine
                + ", m_path="
                + m_path
                + ", m_nullString="
                + m_nullString
                + ", m_quoteCharacter="
                + m_quoteCharacter
                + "] ->"
                + super.toString();
    }

    /**
     * m_verbose and m_timestamp are set by the dequeue command and read for each tuple row.
     */
    private boolean m_verbose;
    private boolean m_timestamp;
    @ByReference
    private SimpleDateFormat m_timestampFormat;
    /**
     * m_format is written by both the enqueue and dequeue commands.
     */
    private Engine.FORMAT m_format;
    
    private boolean m_lock;
    @ByReference
    private InputStream m_inputStream;   
    /**
     * m_engine, m_path, m_nullString and m_quoteCharacter carry the enqueue options into
     * doEnqueue.
     */
    private String m_engine;
    private String m_path;
    private String m_nullString;
    private char m_quoteCharacter;
    
    /**
     * Reads resourceData[0], the input's text, as UTF-8 and returns a reader over those bytes.
     */
    private InputStreamReader getInputStream()
    {
        // With assertions disabled, an empty resourceData fails on the next line with
        // ArrayIndexOutOfBoundsException. The text is encoded to UTF-8 bytes and decoded with the
        // same charset.
        assert resourceData.length > 0 : resourceData.length;
        final InputStream is = new ByteArrayInputStream(resourceData[0].getBytes(StandardCharsets.UTF_8));
        return new InputStreamReader(is, StandardCharsets.UTF_8);
    }
}
