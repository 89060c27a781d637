/*
 * Checks that key events sent to an SWT Text reach the Win32 message listeners registered on its
 * Display, and that closing the Display delivers message 17 to a listener. Recorders log each
 * message number they receive. A listener with handle -1 receives messages for any window, while
 * the others receive only those carrying their own handle.
 */
package org.eclipse.swt.widgets;

import static org.junit.Assert.*;

import com.jalteza.infrastructure.ui.widget.SwtTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.junit.Test;

public class MessageForwardingDisplayTest {

    /**
     * Keeps every message number it is handed, in arrival order, and reports a fixed handle; in
     * these tests -1 marks the listener for any window.
     */
    private static class Recorder implements Win32MessageListener {
        final List<Integer> messages = new ArrayList<Integer>();
        final int handle;

        Recorder(int handle) {
            this.handle = handle;
        }

        public void windowProc(int msg, int wParam, int lParam) {
            messages.add(Integer.valueOf(msg));
        }

        public int getHandle() {
            return handle;
        }
    }

    /**
     * Sends a key event with key code 'a' and the given modifier state straight to the control's
     * listeners, so no real keyboard input is involved.
     */
    private static void key(Control control, int type, int stateMask) {
        Event event = new Event();
        event.keyCode = 'a';
        event.stateMask = stateMask;
        control.notifyListeners(type, event);
    }

    @Test(timeout = 20000)
    public void keyMessagesReachListenersForAnyWindowOrTheirOwn() {
        SwtTestSupport.withDisplay(display -> {
            Shell shell = new Shell(display);
            Text text = new Text(shell, SWT.SINGLE);
            Recorder any = new Recorder(-1);
            Recorder own = new Recorder((int) text.handle);
            Recorder other = new Recorder((int) shell.handle);
            display.addWin32Listener(0x100, any);
            display.addWin32Listener(0x101, any);
            display.addWin32Listener(0x104, any);
            display.addWin32Listener(0x100, own);
            display.addWin32Listener(0x100, other);

            key(text, SWT.KeyDown, 0);
            key(text, SWT.KeyUp, 0);
            key(text, SWT.KeyDown, SWT.ALT);
            // Key down, key up and key down with Alt held arrive as 256 (0x100), 257 (0x101) and
            // 260 (0x104), and only this recorder is registered for all three.
            assertEquals("[256, 257, 260]", any.messages.toString());
            assertEquals("[256]", own.messages.toString());
            // The shell's handle never matches the text's, so this recorder gets nothing even
            // though it is registered for 0x100.
            assertTrue(other.messages.isEmpty());
            // The display's last message carries the handle of the text, the window the events
            // were sent to.
            assertEquals((int) text.handle, display.msg.hwnd);

            display.removeWin32Listener(0x100, any);
            key(text, SWT.KeyDown, 0);
            // Once it is removed from 0x100, a further key down leaves the count at 3.
            assertEquals(3, any.messages.size());
        });
    }

    @Test(timeout = 20000)
    public void sessionEndReachesShutdownListeners() {
        SwtTestSupport.withDisplay(display -> {
            Recorder shutdown = new Recorder(-1);
            display.addWin32Listener(17, shutdown);
            display.close();
            assertEquals("[17]", shutdown.messages.toString());
        });
    }
}
