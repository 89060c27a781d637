/*
 * Binds the Win32 interface to Windows. A static initializer loads the native library once and
 * sets the process error mode, and the constructor refuses to build an instance if that load
 * failed. Most calls are native methods in that library; the rest forward to SWT's OS class, which
 * these wrapper types (ICONINFO, SHELLEXECUTEINFO) subclass so they can be passed straight
 * through. shellExecute, getRegistryValue and setRegistryKeyAndValue build on these primitives,
 * and getStringBytes and createString convert between Java strings and null-terminated UTF-16
 * data.
 */
package com.jalteza.infrastructure.os.windows;

import com.jalteza.exception.ApplicationException;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;

public class Win32Impl implements Win32
{
    private static final Logger logger = Logger.getLogger(Win32Impl.class);

    public static final String LIBRARY = "Win32";

    /**
     * Written only by the static initializer and read by every constructor call, so it holds one
     * result for the whole class: true only if System.loadLibrary returned normally.
     */
    static private boolean libraryLoaded;

    /**
     * Loads the native library and sets the process error mode.
     */
    static
    {
        // 32769 = 0x8001: the system does not display the critical-error-handler message box
        // and sends the error to the calling process instead.
        try
        {
            // On Windows the library name is mapped to Win32.dll and searched on
            // java.library.path; failure raises UnsatisfiedLinkError, which the catch below
            // handles.
            System.loadLibrary(Win32Impl.LIBRARY);
            libraryLoaded = true;

            // This must come after libraryLoaded is set, because the constructor checks that flag;
            // the other way round, the IllegalStateException would escape this block, which only
            // catches UnsatisfiedLinkError, and class initialization would fail.
            Win32 win32 = new Win32Impl();
            win32.SetErrorMode(32769);
        }
        catch (UnsatisfiedLinkError ex)
        {
            // The class still finishes initializing with libraryLoaded false, so loading Win32Impl
            // does not fail here; instead each later new Win32Impl() throws IllegalStateException.
            logger.error("No native implemenation isAvailable", ex);
        }
    }

    /**
     * Constructor.
     *
     * @throws IllegalStateException if the native library could not be loaded.
     */
    public Win32Impl() throws IllegalStateException
    {
        // Guards every instance method: no object exists unless the native methods are linked, so
        // callers find out at construction instead of at their first native call.
        if (!libraryLoaded)
            throw new IllegalStateException("Native library could not be loaded.");
    }

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#GetLastError()
     */
    public int GetLastError()
    {
        return OS.GetLastError();
    }

    /**
     * @return true if the screen coordinates of the bounding rectangle of the specified window were retrieved; otherwise,
     * false.
     *
     * @see com.jalteza.infrastructure.os.windows.Win32#GetWindowRect
     */
    public boolean GetWindowRect(int hWnd, RECT lpRect)
    {
        return OS.GetWindowRect(hWnd, lpRect);
    }

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#SetFileAttributes(java.lang.String, int)
     */
    public native boolean SetFileAttributes(String fileName, int attributes);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#CreateEvent(java.lang.Object, boolean, boolean, java.lang.String)
     */
    public native int CreateEvent(Object lpEventAttributes, boolean bManualReset, boolean bInitialState, String lpName);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#OpenEvent
     */
    public native int OpenEvent(int dwDesiredAccess, boolean bInheritHandle, String lpName);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#SetEvent(int)
     */
    public native boolean SetEvent(int hEvent);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#ResetEvent(int)
     */
    public native boolean ResetEvent(int hEvent);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#WaitForSingleObject(int, int)
     */
    public native int WaitForSingleObject(int hHandle, int dwMilliseconds);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#CreateFile
     */
    public native int CreateFile(String lpFileName, int dwDesiredAccess, int dwShareMode, int lpSecurityAttributes,
                    int dwCreationDisposition, int dwFlagsAndAttributes, int hTemplateFile);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#ReadDirectoryChangesW
     */
    public native boolean ReadDirectoryChangesW(int hDirectory, byte[] lpBuffer, int nBufferLength,
                    boolean bWatchSubtree, int dwNotifyFilter, int[] lpBytesReturned,
                    int lpOverlapped, int lpCompletionRoutine);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#CloseHandle
     */
    public native boolean CloseHandle(int hHandle);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#ShellNotifyIcon(int, NOTIFYICONDATA)
     */
    public native boolean ShellNotifyIcon(int dwMessage, NOTIFYICONDATA lpData);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#UuidCreate(com.jalteza.infrastructure.os.windows.WindowsUUID)
     */
    public native int UuidCreate(WindowsUUID uuid);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#SHGetFileInfo
     */
    public native int SHGetFileInfo(String pszPath, int dwFileAttributes, SHFILEINFO psfi, int cbSizeFileInfo, int uFlags);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#SHFileOperation(SHFILEOPSTRUCT)
     */
    public native int SHFileOperation(SHFILEOPSTRUCT lpFileOp);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#RegisterWindowMessage
     */
    public native int RegisterWindowMessage(String lpString);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#GetIconInfo
     * @see org.eclipse.swt.internal.win32.OS#GetIconInfo(int, org.eclipse.swt.internal.win32.ICONINFO)
     */
    public boolean GetIconInfo(int hIcon, ICONINFO piconinfo)
    {
        // Works because ICONINFO in this package subclasses SWT's ICONINFO, so SWT fills the
        // fields directly.
        return OS.GetIconInfo(hIcon, piconinfo);
    }

    /**
     * @see org.eclipse.swt.internal.win32.OS#ShellExecuteEx(org.eclipse.swt.internal.win32.SHELLEXECUTEINFO)
     */
    public boolean ShellExecuteEx(SHELLEXECUTEINFO lpExecInfo)
    {
        // Takes this package's SHELLEXECUTEINFO subclass, whose constructor has already allocated
        // the native strings; see shellExecute for the matching dispose.
        return OS.ShellExecuteEx(lpExecInfo);
    }

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#RegCreateKey(int, java.lang.String, int[])
     */
    public native int RegCreateKey(int hkey, String lpSubKey, int[] phkResult);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#RegSetValueEx(int, java.lang.String, int, int, byte[], int)
     */
    public native int RegSetValueEx(int hKey, String lpValueName, int dwRest, int dwType, byte[] data, int cbData);

    /**
     * @see org.eclipse.swt.internal.win32.OS#RegOpenKeyExW(int, char[], int, int, int[])
     */
    public int RegOpenKeyEx(int hKey, String lpSubKey, int ulOptions, int samDesired, int[] phkResult)
    {
        // toCharArray adds no terminator, so callers must append '\0' themselves, as
        // getRegistryValue does, before the chars reach the wide-character API.
        char[] subKey = lpSubKey.toCharArray();
        return OS.RegOpenKeyExW(hKey,subKey,ulOptions,samDesired,phkResult);
    }

    /**
     * @see org.eclipse.swt.internal.win32.OS#RegCloseKey(int)
     */
    public int RegCloseKey(int hKey)
    {
        return OS.RegCloseKey(hKey);
    }

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#RegQueryValueEx
     * @see org.eclipse.swt.internal.win32.OS#RegQueryValueExW(int, char[], int, int[], char[], int[])
     */
    public int RegQueryValueEx(int hKey, String lpValueName, int lpReserved, int[] lpType, char[] lpData, int[] lpcbData)
    {
        // As in RegOpenKeyEx, the value name must already end in '\0'. lpcbData goes in as the
        // buffer size in bytes and comes back as the number of bytes written.
        char[] valueName = lpValueName.toCharArray();
        return OS.RegQueryValueExW(hKey, valueName, lpReserved, lpType, lpData, lpcbData);
    }

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#StgIsStorageFile
     */
    public native int StgIsStorageFile(String fileName);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#GetDriveType
     */
    public native int GetDriveType(String rootPathName);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#QueryDosDevice
     */
    public native String QueryDosDevice(String deviceName);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#AnimateWindow(int, int, int)
     */
    public native boolean AnimateWindow(int hWnd, int dwTime, int dwFlags);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#SetErrorMode
     */
    public native int SetErrorMode(int uMode);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#SetLayeredWindowAttributes
     */
    public native boolean SetLayeredWindowAttributes(int hwnd, int crKey, int bAlpha, int dwFlags);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#FlashWindow
     */
    public native boolean FlashWindow(int hwnd, boolean wait);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#GetCurrentProcess
     */
    public native int GetCurrentProcess();

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#SetProcessWorkingSetSize
     */
    public native boolean SetProcessWorkingSetSize(int hProcess, int dwMinimumWorkingSetSize,
                    int dwMaximumWorkingSetSize);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#EmptyWorkingSet
     */
    public native boolean EmptyWorkingSet(int hProcess);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#SetForegroundWindow(int)
     */
    public boolean SetForegroundWindow(int hWnd)
    {
        return OS.SetForegroundWindow(hWnd);
    }

    /**
     * Native test of access to the fields of a FieldTestObject.
     */
    native void TestJavaClassFields (FieldTestObject testObject);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#GetSpecialFolderInfo
     */
    public native boolean GetSpecialFolderInfo(int nFolderCSIDL, SHFILEINFO psfi);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#getSpecialFolderPath
     */
    public native String getSpecialFolderPath(int nFolderCSIDL);


    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#getCompoundDocumentUserProperties
     */
    public native int getCompoundDocumentUserProperties(String compoundDocument, Properties properties, boolean create);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#setCompoundDocumentUserProperties
     */
    public native int setCompoundDocumentUserProperties(String compoundDocument, Properties propertiesToSet);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#getCompoundDocumentSummaryProperties
     */
    public native int getCompoundDocumentSummaryProperties(String compoundDocument, Properties properties);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#copySummaryPropertiesToUserProperties
     */
    public native int copySummaryPropertiesToUserProperties(String compoundDocument, Properties propertiesToIgnore);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#postMessage
     */
    public native void postMessage(String toAddress, String token, int port,
                    boolean useTls, byte[] message, OutputStream logOutput) throws IOException;

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#encryptUserWin32
     */
    public native byte[] encryptUserWin32(byte[] data);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#decryptUserWin32
     */
    public native byte[] decryptUserWin32(byte[] encrypted);

    public native void getNetworkInterfaceInfo(Set result);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#getSystemMessage
     */
    public native String getSystemMessage(int messageID, String formatString);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#listDrives
     */
    public native File[] listDrives();

    /**
     * @return true if a file version could be found, otherwise false
     */
    public native boolean getFileVersionNumber(String file, int[] major, int[] minor, int[] build, int[] revision);

    /**
     * Runs ShellExecuteEx on the given file, throwing an exception that matches the
     * error code if the call fails.
     */
    public void shellExecute(String verb, String file, String parameters) throws IOException
    {
        // Both checks come before the SHELLEXECUTEINFO constructor, which asserts non-null and
        // allocates native memory for each string.
        Verify.argument (verb != null, "'verb' can't be null");
        Verify.argument (file != null, "'file' can't be null");

        // Construction sits outside the try on purpose: dispose runs only once allocation has
        // finished, and it frees each pointer that is non-zero, so parameters may be null.
        SHELLEXECUTEINFO info = new SHELLEXECUTEINFO (verb, file, parameters);

        try
        {
            // On failure the shell's code is left in hInstApp. Each code the switch knows becomes
            // the exception named in its message; any other is reported by number in a generic
            // IOException.
            if (!ShellExecuteEx(info))
            {
                switch (info.hInstApp)
                {
                    case 2:
                        throw new FileNotFoundException(file);

                    case 5:
                        throw new IOException("Access to the specified file is denied: " + file);

                    // Throws an Error, not an IOException, so callers that only catch the declared
                    // IOException will not intercept this case.
                    case 8:
                        throw new OutOfMemoryError();

                    case 26:
                        throw new IOException("A sharing violation occurred.");

                    case 31:
                        throw new IOException("No program associated with file type.");

                    default:
                        throw new IOException ("Couldn't open file. Error code: " + info.hInstApp);
                }
            }
        }
        finally
        {
            // Frees the native strings on every path, including after each throw in the switch
            // above.
            info.dispose();
        }
    }

    /**
     * Converts a String to a byte array in a format that the Win32 API understands.
     *
     * @param str the string to convert to a byte array
     * @return a byte array of the input string, in "UTF-16LE" format (i.e. little-endian)
     */
    public byte[] getStringBytes (String str)
    {
        try
        {
            // UTF-16LE gives two bytes per char with the low byte first and no byte-order mark, so
            // "ab" becomes 4 bytes.
            byte[] nonNullTerminated = str.getBytes("UTF-16LE");

            // add a zero terminator for the Win32 APIs
            byte[] data = new byte[nonNullTerminated.length + 2];  //length + 2 = terminating null character of "\0\0"
            System.arraycopy(nonNullTerminated, 0, data, 0, nonNullTerminated.length);
            return data;
        }
        catch (UnsupportedEncodingException e)
        {
            // Never reached in practice. With assertions off, the method falls through and returns
            // null.
            assert false : "Every Java implementation must support UTF-16LE";
        }

        return null;
    }

    /**
     * @return true if this machine runs Windows XP or greater, otherwise false
     */
    public boolean isWindowsXPOrGreater()
    {
        // Requires the NT family and version 5.1 or above: 5.0 gives false, 5.1 true, and 6.0 true
        // through the major-version test alone.
        return OS.IsWinNT && (OS.WIN32_MAJOR > 5 || (OS.WIN32_MAJOR == 5 && OS.WIN32_MINOR >= 1));
    }

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#isProcessRunning
     */
    public native boolean isProcessRunning(String exeName);

    /**
     * @see com.jalteza.infrastructure.os.windows.Win32#getLastInputTime()
     */
    public native int getLastInputTime();

    /**
     * Returns the named string value under root\key, or null if the key cannot be opened or the
     * value cannot be read. maxSize is counted in chars and caps how much of the value is read.
     */
    public String getRegistryValue (int root, String key, String szValueName, int maxSize)
    {
        int[] phkResult = new int[1];
        try
        {
            // RegOpenKeyEx and RegQueryValueEx pass the chars through unterminated, so the null is
            // added here; the reassigned parameters do not affect the caller's strings.
            key += '\0';
            szValueName += '\0';

            int res = RegOpenKeyEx(root, key, 0, 1, phkResult);
            if (res != OS.ERROR_SUCCESS) return null;

            char[] data = new char[maxSize];
            // The size goes in bytes, not chars: maxSize 256 with a two-byte TCHAR gives 512.
            int[] lpcbData = new int[] { data.length * TCHAR.sizeof };
            res = RegQueryValueEx(phkResult[0], szValueName, 0, null, data, lpcbData);
            if (res != OS.ERROR_SUCCESS) return null;

            // The buffer is zero-filled and the data is null-terminated, so createString trims at
            // the first null; a value shorter than maxSize comes back without trailing zeros.
            return createString(data);
        }
        finally
        {
            // Runs on every path, including the early null returns. If RegOpenKeyEx failed without
            // writing phkResult, the handle passed here is the array's initial 0.
            RegCloseKey(phkResult[0]);
        }
    }

    /**
     * Creates the key if it is missing, or opens it, and writes one value when szValueName is
     * non-null; with a null name only the key is ensured. Any non-success code becomes an
     * ApplicationException.
     */
    public void setRegistryKeyAndValue (int root, String key, String szValueName, String szValueValue, int type)
        throws ApplicationException
    {
        int[] phkResult = new int[1];

        try
        {
            // RegCreateKey is native and takes the key with an explicit terminator, as the
            // Java-side registry wrappers above do.
            String szKey = key + '\0';
            int res = RegCreateKey(root, szKey, phkResult);
            if (res != OS.ERROR_SUCCESS)
                throw new ApplicationException ("Could not create/open key");

            if (szValueName != null)
            {
                szValueName += '\0';
                // getStringBytes adds its own two-byte terminator after this one, so "ab" becomes
                // "ab\0" and then 8 bytes, and cbData is 8. A null szValueValue becomes the string
                // "null\0".
                szValueValue += '\0';
                byte[] lpData = getStringBytes(szValueValue);
                // cbData is the full byte length of lpData, so every terminator byte is stored as
                // part of the value.
                res = RegSetValueEx(phkResult[0], szValueName, 0, type, lpData, lpData.length);
                if (res != OS.ERROR_SUCCESS)
                    throw new ApplicationException ("Could not set the value for key: " + key);
            }
        }
        finally
        {
            // Closes the key on success and after either ApplicationException. If creation failed
            // without writing phkResult, 0 is passed.
            RegCloseKey(phkResult[0]);
        }
    }

    /**
     * Copies chars up to, but not including, the first null char, or the whole array if it has
     * none: {'a','b','\0','x'} gives "ab", and an empty array or a leading null gives "".
     */
    public static String createString(char[] charArray)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < charArray.length; i++)
        {
            if (charArray[i] != (char) 0)
                buf.append(charArray[i]);
            else
                break;
        }
        return buf.toString();
    }

}
