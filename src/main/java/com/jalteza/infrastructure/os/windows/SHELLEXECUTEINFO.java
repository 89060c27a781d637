package com.jalteza.infrastructure.os.windows;

import org.apache.log4j.Logger;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;

/** Extension to SHELLEXECUTEINFO to be a little more useful. */
public class SHELLEXECUTEINFO extends org.eclipse.swt.internal.win32.SHELLEXECUTEINFO
{
    private static final Logger logger = Logger.getLogger (SHELLEXECUTEINFO.class);

    /**
     * Constructs a SHELLEXECUTEINFO object.
     * @param verb the verb to apply
     * @param file the file to apply the verb to
     * @param param the parameters to pass to the shell (optional)
     */
    public SHELLEXECUTEINFO(String verb, String file, String param)
    {
        // This compares the thread name, so any thread named "main" passes without the warning.
        if (!Thread.currentThread().getName().equalsIgnoreCase("main")) {
            logger.warn("ShellExecuteEx on non-main thread (might not work)");
        }
        cbSize = 60; // size of the native structure in bytes
        fMask = 1024;

        // Each string is GlobalAlloc'd and owned by this object until dispose(). lpParameters
        // stays 0 when param is null.
        lpVerb = allocString(verb);
        lpFile = allocString(file);

        if (param != null)
            lpParameters = allocString(param);

        nShow = 5;
    }

    public void dispose()
    {
        // Fields are not cleared after freeing, so dispose() must run only once per object.
        if (lpVerb != 0)
            freeString(lpVerb);

        if (lpFile != 0)
            freeString(lpFile);

        if (lpParameters != 0)
            freeString(lpParameters);
    }

    private int allocString(String s)
    {
        assert s != null;
        // The TCHAR includes a terminating null, so with 2-byte TCHARs "open" takes 5 chars, or 10
        // bytes.
        TCHAR tszOriginal = new TCHAR(0, s, true);

        int string = OS.GlobalAlloc(OS.GPTR, tszOriginal.length() * TCHAR.sizeof);
        OS.MoveMemory(string, tszOriginal, tszOriginal.length() * TCHAR.sizeof);
        return string;
    }

    private void freeString(int s)
    {
        OS.GlobalFree(s);
    }
}
