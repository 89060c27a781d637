/*
 * Declares Windows API calls under their API names. Handles, pointers and flags are carried as
 * int, structures as Java classes such as RECT and NOTIFYICONDATA, and output values are written
 * into element 0 of one-element arrays. Handles obtained from the create and open calls are
 * released with CloseHandle, or with RegCloseKey for registry keys. The methods with lower-case
 * names take Java types such as Properties, Set, File and OutputStream, and some of them throw
 * IOException or ApplicationException rather than returning an error code.
 */
package com.jalteza.infrastructure.os.windows;

import com.jalteza.exception.ApplicationException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Set;

/**
 * The Windows calls the program makes; {@link Win32Impl} serves them from the native library "Win32".
 */
public interface Win32
{
    /**
     * Read this right after the failing call, since the code belongs to the latest failing API
     * call on the thread.
     */
    int GetLastError();

    boolean GetWindowRect(int hWnd, RECT lpRect);

    boolean SetFileAttributes(String fileName, int attributes);

    int CreateEvent(Object lpEventAttributes, boolean bManualReset, boolean bInitialState, String lpName);

    int OpenEvent(int dwDesiredAccess, boolean bInheritHandle, String lpName);

    boolean SetEvent(int hEvent);

    boolean ResetEvent(int hEvent);

    /**
     * Returns WAIT_OBJECT_0, which is 0, when the handle is signaled, and WAIT_TIMEOUT when
     * dwMilliseconds runs out first.
     */
    int WaitForSingleObject(int hHandle, int dwMilliseconds);

    int CreateFile(String lpFileName, int dwDesiredAccess, int dwShareMode, int lpSecurityAttributes, int dwCreationDisposition, int dwFlagsAndAttributes, int hTemplateFile);

    /**
     * The number of bytes that the change records fill in lpBuffer comes back in
     * lpBytesReturned[0].
     */
    boolean ReadDirectoryChangesW(int hDirectory, byte[] lpBuffer, int nBufferLength, boolean bWatchSubtree, int dwNotifyFilter, int[] lpBytesReturned, int lpOverlapped, int lpCompletionRoutine);

    boolean CloseHandle(int hHandle);

    boolean ShellNotifyIcon(int dwMessage, NOTIFYICONDATA lpData);

    int UuidCreate(WindowsUUID uuid);

    int SHGetFileInfo(String pszPath, int dwFileAttributes, SHFILEINFO psfi, int cbSizeFileInfo, int uFlags);

    int SHFileOperation(SHFILEOPSTRUCT lpFileOp);

    /**
     * The same string yields the same message id in every process, which lets separate processes
     * agree on a message.
     */
    int RegisterWindowMessage(String lpString);

    boolean GetIconInfo(int hIcon, ICONINFO piconinfo);

    boolean ShellExecuteEx(SHELLEXECUTEINFO lpExecInfo);

    /**
     * The registry calls return an error code, 0 on success, rather than a boolean. The new key
     * handle is written to phkResult[0].
     */
    int RegCreateKey(int hkey, String lpSubKey, int[] phkResult);

    int RegSetValueEx(int hKey, String lpValueName, int dwRest, int dwType, byte[] data, int cbData);

    int RegOpenKeyEx(int hKey, String lpSubKey, int ulOptions, int samDesired, int[] phkResult);

    int RegCloseKey(int hKey);

    int RegQueryValueEx(int hKey, String lpValueName, int lpReserved, int[] lpType, char[] lpData, int[] lpcbData);

    /**
     * Returns S_OK, which is 0, when the file is a structured storage file.
     */
    int StgIsStorageFile(String fileName);

    int GetDriveType(String rootPathName);

    String QueryDosDevice(String deviceName);

    boolean AnimateWindow(int hWnd, int dwTime, int dwFlags);

    /**
     * Returns the previous mode, which callers can pass back to restore it.
     */
    int SetErrorMode(int uMode);

    boolean SetLayeredWindowAttributes(int hwnd, int crKey, int bAlpha, int dwFlags);

    boolean FlashWindow(int hwnd, boolean wait);

    int GetCurrentProcess();

    /**
     * Passing -1 for both sizes asks Windows to trim the process working set as far as it can.
     */
    boolean SetProcessWorkingSetSize(int hProcess, int dwMinimumWorkingSetSize, int dwMaximumWorkingSetSize);

    boolean EmptyWorkingSet(int hProcess);

    boolean SetForegroundWindow(int hWnd);

    boolean GetSpecialFolderInfo(int nFolderCSIDL, SHFILEINFO psfi);

    String getSpecialFolderPath(int nFolderCSIDL);

    int getCompoundDocumentUserProperties(String compoundDocument, Properties properties, boolean create);

    int setCompoundDocumentUserProperties(String compoundDocument, Properties propertiesToSet);

    int getCompoundDocumentSummaryProperties(String compoundDocument, Properties properties);

    int copySummaryPropertiesToUserProperties(String compoundDocument, Properties propertiesToIgnore);

    void postMessage(String toAddress, String token, int port, boolean useTls, byte[] message, OutputStream logOutput) throws IOException;

    byte[] encryptUserWin32(byte[] data);

    byte[] decryptUserWin32(byte[] encrypted);

    void getNetworkInterfaceInfo(Set result);

    String getSystemMessage(int messageID, String formatString);

    File[] listDrives();

    /**
     * The four version parts come back in element 0 of the four arrays, major first.
     */
    boolean getFileVersionNumber(String file, int[] major, int[] minor, int[] build, int[] revision);

    void shellExecute(String verb, String file, String parameters) throws IOException;

    byte[] getStringBytes (String str);

    boolean isWindowsXPOrGreater();

    boolean isProcessRunning(String exeName);

    int getLastInputTime();

    String getRegistryValue (int root, String key, String szValueName, int maxSize);

    void setRegistryKeyAndValue (int root, String key, String szValueName, String szValueValue, int type) throws ApplicationException;

}
