package com.jalteza.ui;

import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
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
        display.timerExec(100, new Runnable()
        {
            public void run()
            {
                long list = GTK.gtk_window_list_toplevels();
                for (int i = 0; i < OS.g_list_length(list); i++)
                {
                    long window = OS.g_list_nth_data(list, i);
                    long name = OS.G_OBJECT_TYPE_NAME(window);
                    byte[] bytes = new byte[C.strlen(name)];
                    C.memmove(bytes, name, bytes.length);
                    if ("GtkMessageDialog".equals(new String(bytes)) && GTK.gtk_widget_get_visible(window))
                    {
                        OS.g_signal_emit_by_name(window, "response\0".getBytes(), response);
                        answered[0]++;
                    }
                }
                OS.g_list_free(list);
                if (!display.isDisposed())
                {
                    display.timerExec(100, this);
                }
            }
        });
    }
}
