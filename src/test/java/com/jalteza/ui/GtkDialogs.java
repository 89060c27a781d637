package com.jalteza.ui;

import java.nio.charset.StandardCharsets;

import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Display;

/**
 * Test support: answers each GTK message box (a native modal dialog, outside SWT's shells) with
 * the given response (the SWT button id, as SWT.OK) from a timer that keeps running inside its modal loop; answered[0] counts
 * them.
 */
public class GtkDialogs
{
    public static void answer(final Display display, final int response, final int[] answered)
    {
        answer(display, response, Integer.MAX_VALUE, answered);
    }

    /** As above, for the next count message boxes only. */
    public static void answer(final Display display, final int response, final int count, final int[] answered)
    {
        each(display, count, answered, new Handler()
        {
            public void handle(long window)
            {
                OS.g_signal_emit_by_name(window, "response\0".getBytes(), response);
            }
        });
    }

    /**
     * Hands each GTK message box, once it shows, to the handler (which answers or closes it) from
     * a timer that keeps running inside its modal loop, until count are handled; handled[0]
     * counts them.
     */
    public static void each(final Display display, final int count, final int[] handled, final Handler handler)
    {
        display.timerExec(100, new Runnable()
        {
            public void run()
            {
                long[] windows = visibleToplevels("GtkMessageDialog");
                for (int i = 0; i < windows.length && handled[0] < count; i++)
                {
                    handler.handle(windows[i]);
                    handled[0]++;
                }
                if (handled[0] < count && !display.isDisposed())
                {
                    display.timerExec(100, this);
                }
            }
        });
    }

    /**
     * Answers the next GTK file chooser (SWT's FileDialog; GTK's own dialog stands in for the
     * native one) with the file at path: selects it and, once the chooser has it selected (the
     * folder loads in the background), accepts; done[0] counts it.
     */
    public static void chooseFile(final Display display, final String path, final int[] done)
    {
        display.timerExec(100, new Runnable()
        {
            long chooser;

            public void run()
            {
                long[] windows = chooser == 0 ? visibleToplevels("GtkFileChooserDialog") : new long[0];
                if (windows.length > 0)
                {
                    chooser = windows[0];
                    GTK3.gtk_file_chooser_set_uri(chooser, (new java.io.File(path).toPath().toUri() + "\0").getBytes(StandardCharsets.UTF_8));
                }
                if (chooser != 0)
                {
                    long name = GTK3.gtk_file_chooser_get_filename(chooser);
                    boolean chosen = path.equals(string(name));
                    if (name != 0) OS.g_free(name);
                    if (chosen)
                    {
                        OS.g_signal_emit_by_name(chooser, "response\0".getBytes(), GTK.GTK_RESPONSE_ACCEPT);
                        done[0]++;
                        return;
                    }
                }
                if (!display.isDisposed()) display.timerExec(100, this);
            }
        });
    }

    /** The visible GTK top-level windows of that type (e.g. "GtkMessageDialog"). */
    private static long[] visibleToplevels(String type)
    {
        long list = GTK.gtk_window_list_toplevels();
        long[] found = new long[OS.g_list_length(list)];
        int n = 0;
        for (int i = 0; i < found.length; i++)
        {
            long window = OS.g_list_nth_data(list, i);
            if (type.equals(string(OS.G_OBJECT_TYPE_NAME(window))) && GTK.gtk_widget_get_visible(window))
                found[n++] = window;
        }
        OS.g_list_free(list);
        return java.util.Arrays.copyOf(found, n);
    }

    public interface Handler
    {
        void handle(long window);
    }

    /** The C string (UTF-8) at pointer; "" for none. */
    public static String string(long pointer)
    {
        if (pointer == 0)
        {
            return "";
        }
        byte[] bytes = new byte[C.strlen(pointer)];
        C.memmove(bytes, pointer, bytes.length);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
