/*
 * Stand-in for SWT's Win32 class org.eclipse.swt.internal.win32.POINT (the Win32 POINT structure),
 * which the GTK port of SWT does not have. Only the members the program uses.
 */
package org.eclipse.swt.internal.win32;

public class POINT
{
    public int x;
    public int y;
}
