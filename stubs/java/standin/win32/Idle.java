/*
 * Stand-in for GetLastInputInfo (part of the "Win32" library stand-in): the tick count
 * (GetTickCount's clock) of the last keyboard or mouse input. stubs/native/Idle.c asks the X
 * server's screen-saver extension when it can; otherwise this counts the input the program's own
 * SWT display receives, hooked on the first call from the display's thread.
 */
package standin.win32;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;

class Idle
{
    private static volatile int lastInput = Win32StandIn.tickCount();
    private static Display hooked;

    /** Milliseconds since the last input on the X display, or -1 when it can't be asked. */
    private static native long xIdleMilliseconds();

    static int lastInputTime()
    {
        long idle = xIdleMilliseconds();
        if (idle >= 0)
            return (int) (Win32StandIn.tickCount() - idle);
        Display display = Display.getCurrent();
        if (display != null && display != hooked && !display.isDisposed())
        {
            hooked = display;
            Listener listener = e -> lastInput = Win32StandIn.tickCount();
            int[] types = { SWT.KeyDown, SWT.KeyUp, SWT.MouseDown, SWT.MouseUp, SWT.MouseMove, SWT.MouseWheel };
            for (int type : types)
                display.addFilter(type, listener);
        }
        return lastInput;
    }
}
