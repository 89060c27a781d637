package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.resource.InfrastructureMacroFactoryImpl;
import com.jalteza.infrastructure.resource.InfrastructureResourceServiceImpl;
import com.jalteza.ui.GtkDialogs;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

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
        GtkDialogs.each(display, Integer.MAX_VALUE, closed, window -> OS.g_signal_emit_by_name(window, "close\0".getBytes()));
    }
}
