/*
 * Stand-in for SWT's Win32 class org.eclipse.swt.internal.win32.TCHAR (a null-terminated
 * UTF-16 character buffer), which the GTK port of SWT does not have. Only the members the program
 * uses.
 */
package org.eclipse.swt.internal.win32;

public class TCHAR
{
    /** Bytes per character: the Unicode (W) API. */
    public static final int sizeof = 2;

    public final char[] chars;

    public TCHAR(int codePage, String string, boolean terminate)
    {
        int length = string.length();
        chars = new char[terminate ? length + 1 : length];
        string.getChars(0, length, chars, 0);
    }

    public int length()
    {
        return chars.length;
    }

    public String toString()
    {
        int end = 0;
        while (end < chars.length && chars[end] != 0)
            end++;
        return new String(chars, 0, end);
    }
}
