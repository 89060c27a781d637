/*
 * Stand-in for SWT's Win32 class org.eclipse.swt.internal.win32.ICONINFO (the Win32 ICONINFO
 * structure), which the GTK port of SWT does not have. Filled by the stand-in OS.GetIconInfo.
 */
package org.eclipse.swt.internal.win32;

public class ICONINFO
{
    public boolean fIcon;
    public int xHotspot;
    public int yHotspot;
    public int hbmMask;
    public int hbmColor;
}
