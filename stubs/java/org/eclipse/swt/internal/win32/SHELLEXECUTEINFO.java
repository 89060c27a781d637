/*
 * Stand-in for SWT's Win32 class org.eclipse.swt.internal.win32.SHELLEXECUTEINFO (the Win32
 * SHELLEXECUTEINFO structure), which the GTK port of SWT does not have. The string fields hold
 * handles of memory from the stand-in OS.GlobalAlloc; OS.ShellExecuteEx reads them.
 */
package org.eclipse.swt.internal.win32;

public class SHELLEXECUTEINFO
{
    public int cbSize;
    public int fMask;
    public long hwnd;
    public int lpVerb;
    public int lpFile;
    public int lpParameters;
    public int lpDirectory;
    public int nShow;
    public int hInstApp;
}
