/*
 * Tests the stream target end to end. Each test builds an admin command line, runs it through
 * Node.run with stdout and stderr captured, and compares the printed text exactly. Every run
 * starts with engine1 and engine2, each holding an input stream In and an output stream Out with
 * the same schema and zero tuples. Commands joined by a lone ";" share one run, so an enqueue
 * shows up in a later display, and a dequeue started earlier in the line sees tuples enqueued
 * after it.
 */
package com.tibco.ep.sb.administration.stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.management.Node;
import com.kabira.platform.management.Target;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs the stream target's commands through the node stand-in, as an admin does.
 */
class StreamTargetTest
{
    /**
     * This is the schema text as it is rebuilt from the stream definitions, "(name type, ...)",
     * and it is the same for all four streams.
     */
    static final String SCHEMA = "(symbol string, price double, quantity int)";
    /**
     * The header of a detailed display. Each row under it has these seven tab-separated columns.
     */
    static final String DETAILED = "Engine\tPath\tType\tEnqueue\tDequeue\tTotal Tuples\tSchema\n";

    /**
     * JUnit supplies a fresh temporary directory for each test, where input writes its files.
     */
    @TempDir
    Path m_directory;

    /**
     * Runs a command line split at spaces; returns what was printed on stdout and stderr.
     */
    static String[] run(String commands) throws Exception
    {
        // Because the arguments come from split(" "), no value can contain a space, and ";" must
        // stand alone as a word to separate commands.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Node.run(commands.split(" "), new PrintStream(out, true, UTF_8), new PrintStream(err, true, UTF_8));
        return new String[] { out.toString(UTF_8), err.toString(UTF_8) };
    }

    /**
     * Expects no error output and exactly the Engine/Path header followed by the given rows. With
     * no rows, only the header is expected, as for path=other.In.
     */
    static void assertRows(String command, String... rows) throws Exception
    {
        String[] output = run(command);
        assertEquals("", output[1]);
        assertEquals("Engine\tPath\n" + String.join("", rows), output[0]);
    }

    /**
     * Each call overwrites the same input.csv and returns its path for use as input=.
     */
    String input(String text) throws Exception
    {
        return Files.writeString(m_directory.resolve("input.csv"), text).toString();
    }

    /**
     * Expects that once run has returned, no target is registered under "stream" any more.
     */
    @Test
    void lifecycle() throws Exception
    {
        assertTrue(run("display stream")[0].startsWith("Engine\tPath\n"));
        assertNull(Target.find("stream"));
    }

    /**
     * Every count is 0 because nothing was enqueued during this run.
     */
    @Test
    void display() throws Exception
    {
        assertEquals(DETAILED
            + "engine1\tdefault.In\tinput\ttrue\tfalse\t0\t" + SCHEMA + "\n"
            + "engine1\tdefault.Out\toutput\tfalse\ttrue\t0\t" + SCHEMA + "\n"
            + "engine2\tdefault.In\tinput\ttrue\tfalse\t0\t" + SCHEMA + "\n"
            + "engine2\tdefault.Out\toutput\tfalse\ttrue\t0\t" + SCHEMA + "\n",
            run("display stream detailed=true")[0]);
    }

    /**
     * An unknown engine is reported on stderr, while a path that matches nothing only prints the
     * header. path=In has no container, so it matches default.In in both engines.
     */
    @Test
    void displayFilters() throws Exception
    {
        assertRows("display stream engine=engine2", "engine2\tdefault.In\n", "engine2\tdefault.Out\n");
        assertEquals("Engine 'nope' is not running\n", run("display stream engine=nope")[1]);
        assertRows("display stream path=In", "engine1\tdefault.In\n", "engine2\tdefault.In\n");
        assertRows("display stream path=default.Out engine=engine1", "engine1\tdefault.Out\n");
        assertRows("display stream path=other.In");
        assertRows("display stream type=input engine=engine1", "engine1\tdefault.In\n");
        assertRows("display stream type=output", "engine1\tdefault.Out\n", "engine2\tdefault.Out\n");
    }

    /**
     * schema=true appends a Schema column after the others. With detailed=true the schema
     * therefore appears twice, once in the detailed columns and once in the extra column.
     */
    @Test
    void displayColumns() throws Exception
    {
        assertTrue(run("display stream schema=true")[0].startsWith(
            "Engine\tPath\tSchema\nengine1\tdefault.In\t" + SCHEMA + "\n"));
        assertTrue(run("display stream schema=true detailed=true")[0].startsWith(
            DETAILED.replace("\n", "\tSchema\n") + "engine1\tdefault.In\tinput\ttrue\tfalse\t0\t" + SCHEMA
                + "\t" + SCHEMA + "\n"));
    }

    /**
     * trades.csv yields four tuples, so engine1's In counts 4. Out shares In's engine, container
     * and schema, so it receives them and also counts 4, while engine2 stays at 0. The Warning
     * header with no rows under it shows that no line had the wrong field count.
     */
    @Test
    void enqueue() throws Exception
    {
        String[] output = run("enqueue stream input=stubs/trades.csv path=In engine=engine1 ; display stream detailed=true");
        assertEquals("", output[1]);
        assertEquals("Engine\tPath\tWarning\n" + DETAILED
            + "engine1\tdefault.In\tinput\ttrue\tfalse\t4\t" + SCHEMA + "\n"
            + "engine1\tdefault.Out\toutput\tfalse\ttrue\t4\t" + SCHEMA + "\n"
            + "engine2\tdefault.In\tinput\ttrue\tfalse\t0\t" + SCHEMA + "\n"
            + "engine2\tdefault.Out\toutput\tfalse\ttrue\t0\t" + SCHEMA + "\n", output[0]);
    }

    /**
     * Both lines are enqueued despite their warnings, so Out counts 2: the short line is padded
     * with null and the long line loses its extra fields.
     */
    @Test
    void enqueueWarnsOfFieldCount() throws Exception
    {
        String[] output = run("enqueue stream engine=engine1 path=In input=" + input("A,1.5\nB,1.5,2,3\n")
            + " ; display stream engine=engine1 path=Out detailed=true");
        assertEquals("", output[1]);
        assertEquals("Engine\tPath\tWarning\n"
            + "engine1\tdefault.In\tExpected 3 fields, found 2\n"
            + "engine1\tdefault.In\tExpected 3 fields, found 4\n" + DETAILED
            + "engine1\tdefault.Out\toutput\tfalse\ttrue\t2\t" + SCHEMA + "\n", output[0]);
    }

    /**
     * The bad second line stops the enqueue. The first line was already counted and the third
     * never runs, so In ends at 1.
     */
    @Test
    void enqueueFailures() throws Exception
    {
        String[] output = run("enqueue stream engine=engine1 path=In input=" + input("A,1.5,1\nB,x,2\nC,2.5,3\n")
            + " ; display stream engine=engine1 path=In detailed=true");
        assertEquals("Value 'x' of field 'price' is not a valid double\n", output[1]);
        assertTrue(output[0].endsWith("\t1\t" + SCHEMA + "\n"));
        String file = " input=stubs/trades.csv";
        assertEquals("Quote character 'ab' must be single character\n", run("enqueue stream quotechar=ab" + file)[1]);
        assertEquals("Path 'Out' does not support enqueue\n", run("enqueue stream path=Out" + file)[1]);
    }

    /**
     * With quote character |, the text |A,B| is the single value A,B, and NONE reads as null. The
     * dequeue, started first, writes the tuple back with the same settings and reproduces the
     * input line.
     */
    @Test
    void quoteAndNullString() throws Exception
    {
        String options = " engine=engine1 quotechar=| nullstring=NONE";
        String[] output = run("dequeue stream" + options + " ; enqueue stream path=In input="
            + input("|A,B|,NONE,2\n") + options);
        assertEquals("", output[1]);
        assertEquals("Tuple\nEngine\tPath\tWarning\n|A,B|,NONE,2\n", output[0]);
    }

    /**
     * The default quote character wraps "ACME, Inc." because it contains a comma. Its null
     * quantity prints as null, the null string used when none is given.
     */
    @Test
    void dequeue() throws Exception
    {
        String[] output = run("dequeue stream path=Out ; enqueue stream input=stubs/trades.csv engine=engine1");
        assertEquals("", output[1]);
        assertEquals("Tuple\nEngine\tPath\tWarning\nAAPL,12.5,100\nIBM,8.25,200\nMSFT,31.0,50\n"
            + "\"ACME, Inc.\",4.75,null\n", output[0]);
    }

    /**
     * price>10 keeps AAPL at 12.5 and MSFT at 31.0 and drops IBM at 8.25 and the one at 4.75.
     * Pattern G prints only the era, so the timestamp is always AD and the expected text stays
     * fixed.
     */
    @Test
    void dequeueWhereTimestampAndVerbose() throws Exception
    {
        assertEquals("Engine\tPath\tTimestamp\tTuple\nEngine\tPath\tWarning\n"
            + "engine2\tdefault.Out\tAD\tAAPL,12.5,100\nengine2\tdefault.Out\tAD\tMSFT,31.0,50\n",
            run("dequeue stream where=price>10 timestamp=true timestampformat=G verbose=true"
                + " ; enqueue stream input=stubs/trades.csv engine=engine2")[0]);
    }

    /**
     * Only the start of each message is checked where the rest is the parser's own wording.
     */
    @Test
    void dequeueFailures() throws Exception
    {
        assertTrue(run("dequeue stream timestampformat=qq")[1].startsWith("Timestamp format 'qq' is invalid, "));
        assertEquals("Path 'In' does not support dequeue\n", run("dequeue stream path=In")[1]);
        assertTrue(run("dequeue stream where=price>>")[1].startsWith("Predicate 'price>>' is invalid, "));
    }
}
