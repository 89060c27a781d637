package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.resource.InfrastructureMacroFactoryImpl;
import com.jalteza.infrastructure.resource.InfrastructureResourceServiceImpl;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageForwardingDisplay;

/** Test support: runs the event loop until a condition holds; closes GTK message boxes. */
public class SwtTestSupport {

    /**
     * Runs the body with a new display in the calling thread (a test's timeout thread), then
     * disposes the display.
     */
    public static void withDisplay(Consumer<MessageForwardingDisplay> body) {
        MessageForwardingDisplay display = new MessageForwardingDisplay();
        try {
            body.accept(display);
        } finally {
            if (!display.isDisposed()) {
                display.dispose();
            }
        }
    }

    /** Publishes the infrastructure resources (the ClientResources bundle) as the program's start does. */
    public static void initResources() {
        new InfrastructureResourceServiceImpl(null, new InfrastructureMacroFactoryImpl()).doInitialize("test");
    }

    /** Runs the event loop until the condition holds; fails after timeoutMillis. */
    public static void spin(Display display, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if (!display.readAndDispatch()) {
                display.timerExec(20, () -> { });
                display.sleep();
            }
        }
    }

    /**
     * Closes each message box (a modal GTK dialog, outside SWT's shells) once it shows, from a
     * timer that keeps running inside its modal loop; closed[0] counts them.
     */
    public static void closeMessageBoxes(final Display display, final int[] closed) {
        display.timerExec(100, new Runnable() {
            public void run() {
                long list = GTK.gtk_window_list_toplevels();
                for (int i = 0; i < OS.g_list_length(list); i++) {
                    long window = OS.g_list_nth_data(list, i);
                    long name = OS.G_OBJECT_TYPE_NAME(window);
                    byte[] bytes = new byte[C.strlen(name)];
                    C.memmove(bytes, name, bytes.length);
                    if ("GtkMessageDialog".equals(new String(bytes)) && GTK.gtk_widget_get_visible(window)) {
                        OS.g_signal_emit_by_name(window, "close\0".getBytes());
                        closed[0]++;
                    }
                }
                OS.g_list_free(list);
                if (!display.isDisposed()) {
                    display.timerExec(100, this);
                }
            }
        });
    }
}
