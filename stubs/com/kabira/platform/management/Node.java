// Stand-in for the node and its admin client, the program's start. It loads the application into the
// stream engine stand-in, starts the plug-in through its notifier, runs the admin commands given as
// arguments (separated by a lone ";") and prints their results, then stops the plug-in.
package com.kabira.platform.management;

import com.kabira.platform.component.Notifier;
import com.streambase.sb.StreamEngines;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node with one plug-in, driven from the command line.
 */
public class Node
{
    static final String NOTIFIER = "com.tibco.ep.sb.administration.stream.StreamNotifier";

    public static void main(String[] args) throws Exception
    {
        run(args, System.out, System.err);
    }

    /**
     * Runs the commands in args, e.g. "display stream detailed=true ; dequeue stream".
     */
    public static void run(String[] args, PrintStream out, PrintStream err) throws Exception
    {
        StreamEngines.load(Paths.get(System.getProperty("application", "stubs/application.txt")));
        Constructor<?> constructor = Class.forName(NOTIFIER).getDeclaredConstructor();
        constructor.setAccessible(true);
        Notifier notifier = (Notifier) constructor.newInstance();
        notifier.preConfigurationInitialize();

        List<Target> streaming = new ArrayList<>();
        List<String> words = new ArrayList<>();
        for (int i = 0; i <= args.length; i++)
        {
            if ((i < args.length) && !args[i].equals(";"))
            {
                words.add(args[i]);
                continue;
            }
            try
            {
                execute(words, out, err, streaming);
            }
            catch (InvocationTargetException e)
            {
                err.println(e.getCause());
            }
            catch (Exception e)
            {
                err.println(e);
            }
            words.clear();
        }

        for (Target target : streaming)
        {
            if (target.m_running)
            {
                target.disconnected();
            }
        }
        notifier.postConfigurationTerminate();
    }

    private static void execute(List<String> words, PrintStream out, PrintStream err, List<Target> streaming)
        throws Exception
    {
        if (words.size() < 2)
        {
            err.println("Usage: COMMAND TARGET [name=value ...]");
            return;
        }
        Class<? extends Target> type = Target.find(words.get(1));
        if (type == null)
        {
            err.println("Unknown target " + words.get(1));
            return;
        }
        Method method = null;
        for (Method candidate : type.getMethods())
        {
            if (candidate.getName().equals(words.get(0)) && candidate.isAnnotationPresent(Command.class))
            {
                method = candidate;
            }
        }
        if (method == null)
        {
            err.println("Unknown command " + words.get(0) + " for target " + words.get(1));
            return;
        }

        Map<String, String> values = new HashMap<>();
        for (String word : words.subList(2, words.size()))
        {
            String[] pair = word.split("=", 2);
            values.put(pair[0], pair.length > 1 ? pair[1] : "");
        }

        java.lang.reflect.Parameter[] parameters = method.getParameters();
        Object[] arguments = new Object[parameters.length];
        List<String> resources = new ArrayList<>();
        for (int i = 0; i < parameters.length; i++)
        {
            Parameter parameter = parameters[i].getAnnotation(Parameter.class);
            String value = values.containsKey(parameter.name())
                ? values.remove(parameter.name()) : parameter.defaultValue().value();
            arguments[i] = convert(parameters[i].getType(), value, resources);
        }
        if (!values.isEmpty())
        {
            err.println("Unknown parameter " + String.join(", ", values.keySet()));
            return;
        }

        Target target = type.getDeclaredConstructor().newInstance();
        target.m_out = out;
        target.m_err = err;
        target.resourceData = resources.toArray(new String[0]);
        method.invoke(target, arguments);
        if (method.getAnnotation(Command.class).hasStreamingResults() && target.m_running)
        {
            streaming.add(target);
        }
    }

    /**
     * Converts an argument; an input names a file or "-" for standard input, read whole.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(Class<?> type, String value, List<String> resources) throws Exception
    {
        if (type == Boolean.class)
        {
            return Boolean.valueOf(value);
        }
        if (type.isEnum())
        {
            return Enum.valueOf((Class<Enum>) type, value);
        }
        if (type == InputStream.class)
        {
            byte[] data = value.equals("-") ? System.in.readAllBytes() : Files.readAllBytes(Paths.get(value));
            resources.add(new String(data, StandardCharsets.UTF_8));
            return new ByteArrayInputStream(data);
        }
        return value;
    }
}
