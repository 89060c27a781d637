/*
 * Stand-in for SWT's Win32 class org.eclipse.swt.internal.win32.OS, which the GTK port of SWT does
 * not have. Only the members the program calls, each doing the plain Linux/SWT GTK equivalent:
 * window calls find the SWT control with the handle among the open shells and answer from it; window
 * styles and the topmost window are kept per handle; GlobalAlloc memory is a table of Java buffers; the registry calls
 * share the file-backed store of the "Win32" library stand-in (standin.win32.Registry);
 * ShellExecuteEx runs xdg-open; icons are kept as SWT ImageData in standin.win32.Icons.
 */
package org.eclipse.swt.internal.win32;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;

import standin.win32.Icons;
import standin.win32.Registry;
import standin.win32.Win32StandIn;

public class OS
{
    public static final boolean IsWinNT = true;
    /** The stand-in reports Windows XP (NT 5.1). */
    public static final int WIN32_MAJOR = 5;
    public static final int WIN32_MINOR = 1;

    public static final int ERROR_SUCCESS = 0;
    public static final int GPTR = 0x40;
    public static final int COLOR_MENU = 4;
    public static final int IMAGE_ICON = 1;
    public static final int WM_SETICON = 0x80;
    public static final int WM_KEYDOWN = 0x100;
    public static final int WM_KEYUP = 0x101;
    public static final int GWL_EXSTYLE = -20;
    public static final int WS_EX_TOPMOST = 0x8;
    public static final int WS_EX_TOOLWINDOW = 0x80;
    public static final int WS_EX_LAYERED = 0x80000;
    public static final int SWP_NOSIZE = 0x1;
    public static final int SWP_NOMOVE = 0x2;
    public static final int SWP_NOACTIVATE = 0x10;
    public static final int HWND_TOPMOST = -1;
    public static final int HWND_NOTOPMOST = -2;
    public static final int GW_HWNDFIRST = 0;

    /** Window longs (styles) set per window handle and index. */
    private static final Map windowLongs = new HashMap();
    /** The window last made topmost, first in the z-order. */
    private static long topmostWindow;

    /** GlobalAlloc'd blocks by handle. */
    private static final Map memory = new HashMap();
    private static int nextMemory = 0x10000;

    public static int GetLastError()
    {
        return Win32StandIn.getLastError();
    }

    public static int GetTickCount()
    {
        return Win32StandIn.tickCount();
    }

    // ----- windows -------------------------------------------------------------------------

    private static Control control(long hWnd)
    {
        Display display = Display.getCurrent();
        if (display == null || hWnd == 0)
            return null;
        // The controls are searched rather than asking GTK (Display.findWidget), which would
        // dereference a handle that is no widget. Callers written for 32-bit Windows handles pass
        // GTK's handle cut to an int, so the low 32 bits decide.
        Shell[] shells = display.getShells();
        for (int i = 0; i < shells.length; i++)
        {
            Control found = find(shells[i], (int) hWnd);
            if (found != null)
                return found;
        }
        return null;
    }

    private static Control find(Control control, int hWnd)
    {
        if (control.isDisposed())
            return null;
        if ((int) control.handle == hWnd)
            return control;
        if (control instanceof Composite)
        {
            Control[] children = ((Composite) control).getChildren();
            for (int i = 0; i < children.length; i++)
            {
                Control found = find(children[i], hWnd);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public static boolean GetWindowRect(long hWnd, RECT lpRect)
    {
        Control control = control(hWnd);
        if (control == null)
            return false;
        Rectangle bounds = control.getBounds();
        Point origin = control.getParent() == null ? new Point(bounds.x, bounds.y)
                        : control.getParent().toDisplay(bounds.x, bounds.y);
        lpRect.left = origin.x;
        lpRect.top = origin.y;
        lpRect.right = origin.x + bounds.width;
        lpRect.bottom = origin.y + bounds.height;
        return true;
    }

    public static boolean GetClientRect(long hWnd, RECT lpRect)
    {
        Control control = control(hWnd);
        if (control == null)
            return false;
        Rectangle area = control instanceof Scrollable ? ((Scrollable) control).getClientArea()
                        : new Rectangle(0, 0, control.getSize().x, control.getSize().y);
        lpRect.left = 0;
        lpRect.top = 0;
        lpRect.right = area.width;
        lpRect.bottom = area.height;
        return true;
    }

    public static boolean ClientToScreen(long hWnd, POINT lpPoint)
    {
        Control control = control(hWnd);
        if (control == null)
            return false;
        Rectangle area = control instanceof Scrollable ? ((Scrollable) control).getClientArea()
                        : new Rectangle(0, 0, 0, 0);
        Point p = control.toDisplay(area.x + lpPoint.x, area.y + lpPoint.y);
        lpPoint.x = p.x;
        lpPoint.y = p.y;
        return true;
    }

    public static boolean SetForegroundWindow(long hWnd)
    {
        Control control = control(hWnd);
        if (control == null)
            return false;
        control.getShell().forceActive();
        return true;
    }

    /**
     * Returns only values set earlier through SetWindowLong in this stub, and 0 otherwise, unlike
     * Windows, where GetWindowLong reads the window's actual styles.
     */
    public static int GetWindowLong(long hWnd, int nIndex)
    {
        synchronized (windowLongs)
        {
            Integer value = (Integer) windowLongs.get(hWnd + ":" + nIndex);
            return value == null ? 0 : value.intValue();
        }
    }

    public static int SetWindowLong(long hWnd, int nIndex, int dwNewLong)
    {
        synchronized (windowLongs)
        {
            int previous = GetWindowLong(hWnd, nIndex);
            windowLongs.put(hWnd + ":" + nIndex, Integer.valueOf(dwNewLong));
            return previous;
        }
    }

    /**
     * Returns true even when the handle matches no control, and ignores any hWndInsertAfter other
     * than HWND_TOPMOST and HWND_NOTOPMOST; Windows fails for an invalid window handle.
     */
    public static boolean SetWindowPos(long hWnd, long hWndInsertAfter, int X, int Y, int cx, int cy, int uFlags)
    {
        Control control = control(hWnd);
        if (hWndInsertAfter == HWND_TOPMOST || hWndInsertAfter == HWND_NOTOPMOST)
        {
            boolean topmost = hWndInsertAfter == HWND_TOPMOST;
            int style = GetWindowLong(hWnd, GWL_EXSTYLE);
            SetWindowLong(hWnd, GWL_EXSTYLE, topmost ? style | WS_EX_TOPMOST : style & ~WS_EX_TOPMOST);
            synchronized (windowLongs)
            {
                if (topmost)
                    topmostWindow = hWnd;
                else if (topmostWindow == hWnd)
                    topmostWindow = 0;
            }
        }
        if (control != null)
        {
            if ((uFlags & SWP_NOMOVE) == 0)
                control.setLocation(X, Y);
            if ((uFlags & SWP_NOSIZE) == 0)
                control.setSize(cx, cy);
            if ((uFlags & SWP_NOACTIVATE) == 0 && hWndInsertAfter == HWND_TOPMOST)
                control.getShell().setActive();
        }
        return true;
    }

    /**
     * Only GW_HWNDFIRST is handled here: any other uCmd gives back hWnd itself, whereas Windows
     * returns the related window or 0.
     */
    public static int GetWindow(long hWnd, int uCmd)
    {
        synchronized (windowLongs)
        {
            // The window last made topmost leads the z-order; without one, the window itself.
            return (int) (uCmd == GW_HWNDFIRST && topmostWindow != 0 ? topmostWindow : hWnd);
        }
    }

    /**
     * Acts only on WM_SETICON with a known icon and otherwise returns 0 without delivering
     * anything, unlike Windows, which passes every message to the window procedure.
     */
    public static int SendMessage(long hWnd, int Msg, long wParam, long lParam)
    {
        Control control = control(hWnd);
        if (Msg == WM_SETICON && control != null && Icons.imageData((int) lParam) != null)
        {
            org.eclipse.swt.graphics.Image image =
                new org.eclipse.swt.graphics.Image(control.getDisplay(), Icons.imageData((int) lParam));
            control.getShell().setImage(image);
            control.getShell().addListener(SWT.Dispose, e -> image.dispose());
            return 0;
        }
        return 0;
    }

    /**
     * nIndex is ignored, so every index gives the widget background colour, whereas Windows
     * returns the colour for the requested index.
     */
    public static int GetSysColor(int nIndex)
    {
        Display display = Display.getCurrent();
        if (display == null)
            return 0;
        Color color = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
        // COLORREF is 0x00BBGGRR.
        return (color.getBlue() << 16) | (color.getGreen() << 8) | color.getRed();
    }

    // ----- icons ---------------------------------------------------------------------------

    public static int LoadImage(long hinst, TCHAR lpszName, int uType, int cxDesired, int cyDesired, int fuLoad)
    {
        // hinst, uType, the desired size and fuLoad are ignored, and the name is always read as a
        // file path.
        return Icons.load(new File(lpszName.toString()));
    }

    public static boolean DestroyIcon(long hIcon)
    {
        return Icons.destroy((int) hIcon);
    }

    public static boolean GetIconInfo(long hIcon, ICONINFO piconinfo)
    {
        org.eclipse.swt.graphics.ImageData data = Icons.imageData((int) hIcon);
        if (data == null)
            return false;
        piconinfo.fIcon = true;
        piconinfo.xHotspot = data.width / 2;
        piconinfo.yHotspot = data.height / 2;
        // The colour and mask bitmaps are set to the icon handle itself, whereas Windows creates
        // new bitmaps that the caller must delete.
        piconinfo.hbmColor = (int) hIcon;
        piconinfo.hbmMask = (int) hIcon;
        return true;
    }

    // ----- memory --------------------------------------------------------------------------

    public static int GlobalAlloc(int uFlags, int dwBytes)
    {
        synchronized (memory)
        {
            int handle = nextMemory;
            nextMemory += 0x10;
            // uFlags is ignored; new Java arrays start zeroed, which matches the zeroing that GPTR
            // asks for.
            memory.put(Integer.valueOf(handle), new byte[dwBytes]);
            return handle;
        }
    }

    public static int GlobalFree(int hMem)
    {
        synchronized (memory)
        {
            // GlobalFree returns NULL on success, the handle on failure.
            return memory.remove(Integer.valueOf(hMem)) != null ? 0 : hMem;
        }
    }

    public static void MoveMemory(int Destination, TCHAR Source, int Length)
    {
        synchronized (memory)
        {
            byte[] block = (byte[]) memory.get(Integer.valueOf(Destination));
            // Copies only whole characters and stops at the end of the block, whereas the Windows
            // call copies exactly Length bytes with no bounds check.
            for (int i = 0; i < Length / 2 && i < Source.chars.length && 2 * i + 1 < block.length; i++)
            {
                block[2 * i] = (byte) Source.chars[i];
                block[2 * i + 1] = (byte) (Source.chars[i] >> 8);
            }
        }
    }

    /** The null-terminated UTF-16LE string in a GlobalAlloc'd block, or null for handle 0. */
    static String memoryString(int handle)
    {
        if (handle == 0)
            return null;
        synchronized (memory)
        {
            byte[] block = (byte[]) memory.get(Integer.valueOf(handle));
            if (block == null)
                return null;
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i + 1 < block.length; i += 2)
            {
                char c = (char) ((block[i] & 0xFF) | ((block[i + 1] & 0xFF) << 8));
                if (c == 0)
                    break;
                buf.append(c);
            }
            return buf.toString();
        }
    }

    // ----- shell ---------------------------------------------------------------------------

    public static boolean ShellExecuteEx(SHELLEXECUTEINFO lpExecInfo)
    {
        int result = Win32StandIn.shellExecute(memoryString(lpExecInfo.lpVerb), memoryString(lpExecInfo.lpFile),
                        memoryString(lpExecInfo.lpParameters), memoryString(lpExecInfo.lpDirectory));
        // hInstApp is greater than 32 on success, the error code otherwise.
        lpExecInfo.hInstApp = result == 0 ? 42 : result;
        return result == 0;
    }

    // ----- registry ------------------------------------------------------------------------

    public static int RegOpenKeyExW(long hKey, char[] lpSubKey, int ulOptions, int samDesired, int[] phkResult)
    {
        return Registry.openKey((int) hKey, Win32StandIn.string(lpSubKey), false, phkResult);
    }

    public static int RegQueryValueExW(long hKey, char[] lpValueName, int lpReserved, int[] lpType, char[] lpData,
                    int[] lpcbData)
    {
        return Registry.queryValue((int) hKey, Win32StandIn.string(lpValueName), lpType, lpData, lpcbData);
    }

    public static int RegCloseKey(long hKey)
    {
        return Registry.closeKey((int) hKey);
    }
}
