package com.jalteza.infrastructure.os.windows;

import com.jalteza.infrastructure.ui.util.WindowsFileSystem;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageForwardingDisplay;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>
 * Class containing information that the SHFileOperation method uses to perform
 * file operations.
 * </p>
 * <p>
 * Maps to the following Win32 structure in "shellapi.h"
 * <pre>
 *  typedef struct _SHFILEOPSTRUCT {
 *  HWND hWnd;
 *  UINT wFunc;
 *  LPCTSTR pFrom;
 *  LPCTSTR pTo;
 *  FILEOP_FLAGS fFlags;
 *  BOOL fAnyOperationsAborted;
 *  LPVOID hNameMappings;
 *  LPCTSTR lpszProgressTitle;
 *  } SHFILEOPSTRUCT, *LPSHFILEOPSTRUCT;
 * </pre>
 * </p>
 */
public class SHFILEOPSTRUCT
{
    public int     hWnd                    = 0;
    public int     wFunc                   = 0;
    public String  pFrom                   = null;
    public String  pTo                     = null;
    /**
     * A short, because FILEOP_FLAGS is a 16-bit WORD.
     */
    public short   fFlags                  = 0;
    public boolean fAnyOperationsAborted   = false;
    public int     hNameMappings		   = 0;
    public String  lpszProgressTitle	   = null;

    /**
     * Sets pFrom to the given paths, each followed by a null character.
     */
    public void setpFrom(String[] values)
    {
        pFrom = createString(values);
    }


    /**
     * Sets pTo to the given paths, each followed by a null character.
     */
    public void setpTo(String[] values)
    {
        pTo = createString(values);
    }


    /**
     * E.g. {"a", "b"} gives "a\0b\0". A null array gives null and an empty array gives "". Only
     * one null follows the last path.
     */
    private String createString(String[] stringArray)
    {
        if (stringArray == null) return null;
        StringBuffer buf = new StringBuffer();
        for (int i=0; i < stringArray.length; i++)
        {
            buf.append(stringArray[i]);
            buf.append('\0');
        }

        return buf.toString();
    }

    /* TEST HARNESS */
    public static void main(String[] args)
    {
        // Running this harness deletes the two files below through WindowsFileSystem.deleteFiles,
        // with the shell window as owner.
        Display display = new MessageForwardingDisplay();
        Shell shell = new Shell (display);
        // Throws IllegalStateException if the native library did not load.
        Win32Impl win32 = new Win32Impl();

        String[] fileArray = {"c:\\temp\\howdy.txt", "c:\\temp\\howdy2.txt"};

        boolean returnValue = WindowsFileSystem.deleteFiles
        (
                fileArray,
                true,
                win32,
                (int) shell.handle
        );

        System.out.println("returnValue"+returnValue);

    }
}
