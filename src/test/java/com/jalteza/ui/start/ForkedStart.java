package com.jalteza.ui.start;

import bsh.Interpreter;
import bsh.util.JConsoleX;

import com.jalteza.ui.GtkDialogs;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Display;

/**
 * Test support: runs one of the program's starts in a forked JVM with the test's classpath, local
 * network mode and a given data directory, and acts as its user there. Mode "dialogs" answers each
 * GTK message box (printing "DIALOG title|text"); mode "console" evaluates the lines of its input in
 * the BeanShell console the start opens, prints the console's text and closes the console.
 */
public class ForkedStart
{
    /** Runs the start; returns its exit code and its output (stdout and stderr). */
    public static Object[] run(File appdir, String input, String... args) throws Exception
    {
        List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Dice.network.mode=local", "-Dice.user.appdir=" + appdir, ForkedStart.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream())
        {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream o = process.getInputStream())
            {
                o.transferTo(out);
            }
            catch (Exception e)
            {
            }
        });
        reader.start();
        if (!process.waitFor(90, TimeUnit.SECONDS))
        {
            process.destroyForcibly().waitFor();
        }
        reader.join(5000);
        return new Object[] {process.exitValue(), out.toString(StandardCharsets.UTF_8)};
    }

    public static void main(String[] args) throws Exception
    {
        Class<?> start = Class.forName(args[1]);
        String[] startArgs = Arrays.copyOfRange(args, 2, args.length);
        if (args[0].equals("dialogs"))
        {
            final Thread main = Thread.currentThread();
            Thread watcher = new Thread(() -> {
                List<String> seen = Collections.synchronizedList(new ArrayList<String>());
                while (true)
                {
                    Display display = Display.findDisplay(main);
                    try
                    {
                        if (display != null)
                        {
                            display.asyncExec(() -> answerMessageBoxes(display, seen, true));
                            return;
                        }
                    }
                    catch (RuntimeException e)
                    {
                        // the display is still being made
                    }
                    try
                    {
                        Thread.sleep(20);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            });
            watcher.setDaemon(true);
            watcher.start();
            start.getMethod("main", String[].class).invoke(null, (Object) startArgs);
            System.exit(0);
        }
        start.getMethod("main", String[].class).invoke(null, (Object) startArgs);
        Interpreter bsh = consoleInterpreter(30000);
        String input = new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
        for (String line : input.split("\n"))
        {
            bsh.eval(line);
        }
        System.out.println(settledConsoleText());
        System.out.flush();
        SwingUtilities.invokeAndWait(() -> {
            for (Frame frame : Frame.getFrames())
            {
                frame.dispose();
            }
        });
        Thread.sleep(30000);
        System.exit(3);
    }

    /**
     * On the display thread: from now on answers each GTK message box with YES (which also closes
     * an OK box), after adding "title|text" to seen (and printing it when print is set).
     */
    public static void answerMessageBoxes(final Display display, final List<String> seen, final boolean print)
    {
        GtkDialogs.each(display, Integer.MAX_VALUE, new int[1], window -> {
            long[] title = new long[1];
            long[] text = new long[1];
            OS.g_object_get(window, "text\0".getBytes(), title, 0);
            OS.g_object_get(window, "secondary-text\0".getBytes(), text, 0);
            String dialog = GtkDialogs.string(title[0]) + "|" + GtkDialogs.string(text[0]);
            seen.add(dialog);
            if (print)
            {
                System.out.println("DIALOG " + dialog);
                System.out.flush();
            }
            OS.g_signal_emit_by_name(window, "response\0".getBytes(), SWT.YES);
        });
    }

    /** The interpreter of the open BeanShell console (BeanShellCommand's frame), once it prompts. */
    public static Interpreter consoleInterpreter(long timeoutMillis) throws Exception
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end)
        {
            JConsoleX console = console();
            if (console != null && consoleText().contains("bsh % "))
            {
                Field field = JConsoleX.class.getDeclaredField("interpreter");
                field.setAccessible(true);
                return (Interpreter) field.get(console);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no BeanShell console opened");
    }

    /** The console's text once its output (written through a pipe) has settled for half a second. */
    public static String settledConsoleText() throws Exception
    {
        String text = consoleText();
        for (int i = 0; i < 100; i++)
        {
            Thread.sleep(500);
            String now = consoleText();
            if (now.equals(text))
            {
                break;
            }
            text = now;
        }
        return text;
    }

    /** The text shown in the open BeanShell console. */
    public static String consoleText() throws Exception
    {
        final String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> text[0] = ((JTextPane) ((JScrollPane) console()).getViewport().getView()).getText());
        return text[0];
    }

    private static JConsoleX console()
    {
        for (Frame frame : Frame.getFrames())
        {
            if (frame.isDisplayable() && frame.getComponentCount() > 0)
            {
                JConsoleX console = find(frame);
                if (console != null)
                {
                    return console;
                }
            }
        }
        return null;
    }

    private static JConsoleX find(java.awt.Container container)
    {
        for (java.awt.Component component : container.getComponents())
        {
            if (component instanceof JConsoleX)
            {
                return (JConsoleX) component;
            }
            if (component instanceof java.awt.Container)
            {
                JConsoleX console = find((java.awt.Container) component);
                if (console != null)
                {
                    return console;
                }
            }
        }
        return null;
    }
}
