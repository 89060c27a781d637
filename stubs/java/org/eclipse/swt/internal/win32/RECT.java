/*
 * Stand-in for SWT's Win32 class org.eclipse.swt.internal.win32.RECT (the Win32 RECT structure),
 * which the GTK port of SWT does not have. Only the members the program uses.
 */
package org.eclipse.swt.internal.win32;

public class RECT
{
    public int left;
    public int top;
    public int right;
    public int bottom;
}
