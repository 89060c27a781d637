/*
 * Stand-in for the Windows library "Win32" (Java side). The C library built from
 * stubs/native/Win32.c hands each native method of
 * com.jalteza.infrastructure.os.windows.Win32Impl to the static method of the same name here,
 * which does the plain Linux equivalent of the Windows call: HTTP for postMessage, Apache POI for
 * the compound-document property calls, a file-backed registry, named events, directory watching
 * that fills the FILE_NOTIFY_INFORMATION layout, UUIDs, special folders, /proc for process and
 * drive queries, shell execute through the registry's file and URL associations (else
 * xdg-open), file operations for SHFileOperation, chmod for SetFileAttributes, a Windows
 * image's own version resource for getFileVersionNumber and an AES cipher keyed per user for
 * encryptUserWin32/decryptUserWin32.
 * Window-only calls (tray icon, animation, flashing, layered windows) do nothing and report
 * success.
 */
package standin.win32;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.jalteza.infrastructure.os.windows.NOTIFYICONDATA;
import com.jalteza.infrastructure.os.windows.SHFILEINFO;
import com.jalteza.infrastructure.os.windows.SHFILEOPSTRUCT;
import com.jalteza.infrastructure.os.windows.WindowsUUID;
import com.jalteza.infrastructure.rootdirectory.RootDirectory;

public class Win32StandIn
{
    static final int ERROR_FILE_NOT_FOUND = 2;
    static final int ERROR_PATH_NOT_FOUND = 3;
    static final int ERROR_ACCESS_DENIED = 5;
    static final int ERROR_INVALID_HANDLE = 6;
    static final int ERROR_NO_ASSOCIATION = 1155;

    private static final ThreadLocal lastError = new ThreadLocal();

    /** Kernel handles (events, directory watches) by number. */
    private static final Map handles = new HashMap();
    private static int nextHandle = 0x40;

    private static int errorMode;

    // ----- helpers shared by the stand-in ---------------------------------------------------

    public static int getLastError()
    {
        Integer error = (Integer) lastError.get();
        return error == null ? 0 : error.intValue();
    }

    static void setLastError(int error)
    {
        lastError.set(Integer.valueOf(error));
    }

    /** Milliseconds since the machine started, as GetTickCount. */
    public static int tickCount()
    {
        return (int) (System.nanoTime() / 1000000L);
    }

    /** The text of a char array up to its first null. */
    public static String string(char[] chars)
    {
        if (chars == null)
            return null;
        int end = 0;
        while (end < chars.length && chars[end] != 0)
            end++;
        return new String(chars, 0, end);
    }

    /** A string without the trailing nulls the Win32 callers append. */
    static String trim(String s)
    {
        if (s == null)
            return null;
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == 0)
            end--;
        return s.substring(0, end);
    }

    public static File dataDirectory()
    {
        return new File(System.getProperty(RootDirectory.ROOT_APPLICATION_DIRECTORY_KEY,
                        RootDirectory.DEFAULT_DIRECTORY_NAME));
    }

    static synchronized int newHandle(Object object)
    {
        int handle = nextHandle;
        nextHandle += 4;
        handles.put(Integer.valueOf(handle), object);
        return handle;
    }

    static synchronized Object handle(int handle)
    {
        return handles.get(Integer.valueOf(handle));
    }

    private static void copy(String s, char[] into)
    {
        Arrays.fill(into, (char) 0);
        if (s != null)
            s.getChars(0, Math.min(s.length(), into.length - 1), into, 0);
    }

    // ----- files ------------------------------------------------------------------------------

    /** FILE_ATTRIBUTE_READONLY (1) clears the write permission; any other attributes restore it. */
    public static boolean SetFileAttributes(String fileName, int attributes)
    {
        File file = new File(fileName);
        if (!file.exists())
        {
            setLastError(ERROR_FILE_NOT_FOUND);
            return false;
        }
        boolean ok = (attributes & 1) != 0 ? file.setWritable(false, false) : file.setWritable(true);
        if (!ok)
            setLastError(ERROR_ACCESS_DENIED);
        return ok;
    }

    public static int CreateFile(String lpFileName, int dwDesiredAccess, int dwShareMode, int lpSecurityAttributes,
                    int dwCreationDisposition, int dwFlagsAndAttributes, int hTemplateFile)
    {
        // Only directories are opened, for ReadDirectoryChangesW.
        File dir = new File(lpFileName);
        if (!dir.isDirectory())
        {
            setLastError(dir.exists() ? ERROR_ACCESS_DENIED : ERROR_PATH_NOT_FOUND);
            return -1; // INVALID_HANDLE_VALUE
        }
        return newHandle(new DirectoryWatch(dir));
    }

    public static boolean ReadDirectoryChangesW(int hDirectory, byte[] lpBuffer, int nBufferLength,
                    boolean bWatchSubtree, int dwNotifyFilter, int[] lpBytesReturned, int lpOverlapped,
                    int lpCompletionRoutine)
    {
        Object watch = handle(hDirectory);
        if (!(watch instanceof DirectoryWatch))
        {
            setLastError(ERROR_INVALID_HANDLE);
            return false;
        }
        try
        {
            lpBytesReturned[0] = ((DirectoryWatch) watch).read(lpBuffer, Math.min(nBufferLength, lpBuffer.length),
                            bWatchSubtree, dwNotifyFilter);
            return true;
        }
        catch (IOException e)
        {
            setLastError(ERROR_INVALID_HANDLE);
            return false;
        }
    }

    public static boolean CloseHandle(int hHandle)
    {
        Object object;
        synchronized (Win32StandIn.class)
        {
            object = handles.remove(Integer.valueOf(hHandle));
        }
        if (object instanceof DirectoryWatch)
            ((DirectoryWatch) object).close();
        else if (object instanceof Events.Event)
            ((Events.Event) object).close();
        if (object == null)
            setLastError(ERROR_INVALID_HANDLE);
        return object != null;
    }

    /** S_OK (0) for an OLE2 compound file, S_FALSE (1) for another file, STG_E_FILENOTFOUND if missing. */
    public static int StgIsStorageFile(String fileName)
    {
        return CompoundDocuments.isStorageFile(fileName);
    }

    public static int SHFileOperation(SHFILEOPSTRUCT op)
    {
        return FileOperations.run(op);
    }

    // ----- events -----------------------------------------------------------------------------

    public static int CreateEvent(Object lpEventAttributes, boolean bManualReset, boolean bInitialState, String lpName)
    {
        return newHandle(Events.create(lpName, bManualReset, bInitialState));
    }

    public static int OpenEvent(int dwDesiredAccess, boolean bInheritHandle, String lpName)
    {
        Events.Event event = Events.open(lpName);
        if (event == null)
        {
            setLastError(ERROR_FILE_NOT_FOUND);
            return 0;
        }
        return newHandle(event);
    }

    public static boolean SetEvent(int hEvent)
    {
        Object event = handle(hEvent);
        return event instanceof Events.Event && ((Events.Event) event).set(true);
    }

    public static boolean ResetEvent(int hEvent)
    {
        Object event = handle(hEvent);
        return event instanceof Events.Event && ((Events.Event) event).set(false);
    }

    /** WAIT_OBJECT_0 (0), WAIT_TIMEOUT (258) or WAIT_FAILED (-1); -1 milliseconds waits forever. */
    public static int WaitForSingleObject(int hHandle, int dwMilliseconds)
    {
        Object event = handle(hHandle);
        if (!(event instanceof Events.Event))
        {
            setLastError(ERROR_INVALID_HANDLE);
            return -1;
        }
        try
        {
            return ((Events.Event) event).await(dwMilliseconds) ? 0 : 258;
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    // ----- shell and windows ------------------------------------------------------------------

    /** The system tray is SWT's on GTK: nothing to do for the Win32 notification icon. */
    public static boolean ShellNotifyIcon(int dwMessage, NOTIFYICONDATA lpData)
    {
        return true;
    }

    private static final Map windowMessages = new HashMap();

    /** A message number in 0xC000..0xFFFF, the same for the same name. */
    public static synchronized int RegisterWindowMessage(String lpString)
    {
        String key = lpString.toLowerCase();
        Integer message = (Integer) windowMessages.get(key);
        if (message == null)
        {
            message = Integer.valueOf(0xC000 + windowMessages.size());
            windowMessages.put(key, message);
        }
        return message.intValue();
    }

    public static boolean AnimateWindow(int hWnd, int dwTime, int dwFlags)
    {
        return true;
    }

    public static boolean SetLayeredWindowAttributes(int hwnd, int crKey, int bAlpha, int dwFlags)
    {
        return true;
    }

    public static boolean FlashWindow(int hwnd, boolean wait)
    {
        return true;
    }

    public static synchronized int SetErrorMode(int uMode)
    {
        int previous = errorMode;
        errorMode = uMode;
        return previous;
    }

    /**
     * Opens a file, folder or URL (verbs open, edit, explore) as Windows does: with the command
     * its class names in the registry (HKEY_CLASSES_ROOT\.ext or \scheme, then
     * \shell\verb\command, "%1" standing for the file), else with xdg-open. 0 or an SE_ERR code.
     */
    public static int shellExecute(String verb, String file, String parameters, String directory)
    {
        if (file == null)
            return ERROR_FILE_NOT_FOUND;
        boolean url = file.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") && !new File(file).exists();
        if (!url && !new File(file).exists())
            return ERROR_FILE_NOT_FOUND;
        String[] command = associatedCommand(verb, file, url);
        try
        {
            ProcessBuilder builder = new ProcessBuilder(command != null ? command : new String[] {"xdg-open", file});
            if (directory != null)
                builder.directory(new File(directory));
            builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
            Process process = builder.start();
            if (command != null)
                return 0; // the associated program runs on its own
            // xdg-open returns at once; its exit code 3 means no program for the type.
            if (process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS))
            {
                int exit = process.exitValue();
                if (exit == 3)
                    return 31; // SE_ERR_NOASSOC
                if (exit == 2)
                    return ERROR_FILE_NOT_FOUND;
                if (exit != 0)
                    return ERROR_ACCESS_DENIED;
            }
            return 0;
        }
        catch (IOException e)
        {
            if (command != null)
                return ERROR_FILE_NOT_FOUND; // the associated program is not there
            return 31; // SE_ERR_NOASSOC: no xdg-open
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    /**
     * The command line the registry associates with the file's type (".doc") or the URL's scheme
     * ("mailto") for the verb (default "open"), split as Windows splits it (spaces, double quotes),
     * with %1 (or %L) replaced by the file; null when there is none.
     */
    static String[] associatedCommand(String verb, String file, boolean url)
    {
        String type = url ? file.substring(0, file.indexOf(':')) : file.substring(Math.max(0, file.lastIndexOf('.')));
        if (!url && type.indexOf('.') != 0)
            return null;
        String progId = url ? type : classesRootValue(type);
        String line = progId == null ? null
                        : classesRootValue(progId + "\\shell\\" + (verb == null ? "open" : verb) + "\\command");
        if (line == null || line.trim().length() == 0)
            return null;
        java.util.List args = new java.util.ArrayList();
        StringBuffer arg = null;
        boolean quoted = false;
        for (int i = 0; i <= line.length(); i++)
        {
            char c = i < line.length() ? line.charAt(i) : ' ';
            if (c == '"')
            {
                quoted = !quoted;
                if (arg == null)
                    arg = new StringBuffer();
            }
            else if (Character.isWhitespace(c) && !quoted)
            {
                if (arg != null)
                    args.add(arg.toString().replace("%1", file).replace("%L", file).replace("%l", file));
                arg = null;
            }
            else
                (arg == null ? arg = new StringBuffer() : arg).append(c);
        }
        return args.isEmpty() ? null : (String[]) args.toArray(new String[args.size()]);
    }

    /** The default value of the HKEY_CLASSES_ROOT key, or null. */
    private static String classesRootValue(String key)
    {
        int[] handle = new int[1];
        if (Registry.openKey(0x80000000, key, false, handle) != 0)
            return null;
        try
        {
            char[] data = new char[1024];
            if (Registry.queryValue(handle[0], "", null, data, new int[] {data.length * 2}) != 0)
                return null;
            String value = new String(data);
            return value.indexOf('\0') < 0 ? value : value.substring(0, value.indexOf('\0'));
        }
        finally
        {
            Registry.closeKey(handle[0]);
        }
    }

    /**
     * SHGetFileInfo: display name, type name ("DOC File" style), attributes; with SHGFI_ICON
     * (0x100) an icon handle (large 32, or small 16 with SHGFI_SMALLICON).
     */
    public static int SHGetFileInfo(String pszPath, int dwFileAttributes, SHFILEINFO psfi, int cbSizeFileInfo, int uFlags)
    {
        File file = new File(pszPath);
        // SHGFI_USEFILEATTRIBUTES (0x10) describes the type without needing the file.
        if (!file.exists() && (uFlags & 0x10) == 0)
            return 0;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        copy(name.length() == 0 ? pszPath : name, psfi.szDisplayName);
        copy(file.isDirectory() ? "File Folder"
                        : dot > 0 ? name.substring(dot + 1).toUpperCase() + " File" : "File", psfi.szTypeName);
        psfi.dwAttributes = file.isDirectory() ? 0x10 : file.canWrite() ? 0x80 : 0x1;
        psfi.iIcon = 0;
        psfi.hIcon = (uFlags & 0x100) != 0 ? Icons.blank((uFlags & 0x1) != 0 ? 16 : 32) : 0;
        return 1;
    }

    // ----- identifiers and processes ----------------------------------------------------------

    public static int UuidCreate(WindowsUUID uuid)
    {
        UUID random = UUID.randomUUID();
        long high = random.getMostSignificantBits();
        long low = random.getLeastSignificantBits();
        uuid.Data1 = (int) (high >>> 32);
        uuid.Data2 = (int) (high >>> 16) & 0xFFFF;
        uuid.Data3 = (int) high & 0xFFFF;
        for (int i = 0; i < 8; i++)
            uuid.Data4[i] = (byte) (low >>> (56 - 8 * i));
        return 0; // RPC_S_OK
    }

    /** The pseudo handle of the current process, as Windows gives it. */
    public static int GetCurrentProcess()
    {
        return -1;
    }

    /** The JVM manages its own working set: a request to trim it is a garbage collection. */
    public static boolean SetProcessWorkingSetSize(int hProcess, int dwMinimumWorkingSetSize, int dwMaximumWorkingSetSize)
    {
        if (hProcess != -1)
            return false;
        if (dwMinimumWorkingSetSize == -1 && dwMaximumWorkingSetSize == -1)
            System.gc();
        return true;
    }

    public static boolean EmptyWorkingSet(int hProcess)
    {
        if (hProcess != -1)
            return false;
        System.gc();
        return true;
    }

    /** Whether a process runs whose program name is exeName (compared without case, ".exe" optional). */
    public static boolean isProcessRunning(String exeName)
    {
        String wanted = stripExe(new File(exeName).getName());
        File[] procs = new File("/proc").listFiles();
        if (procs == null)
            return false;
        for (File proc : procs)
        {
            if (!proc.getName().matches("\\d+"))
                continue;
            try
            {
                String comm = new String(Files.readAllBytes(new File(proc, "comm").toPath()), StandardCharsets.UTF_8).trim();
                if (stripExe(comm).equalsIgnoreCase(wanted))
                    return true;
                byte[] cmdline = Files.readAllBytes(new File(proc, "cmdline").toPath());
                for (String arg : new String(cmdline, StandardCharsets.UTF_8).split("\0"))
                    if (arg.length() > 0 && stripExe(new File(arg).getName()).equalsIgnoreCase(wanted))
                        return true;
            }
            catch (IOException e)
            {
                // The process ended meanwhile.
            }
        }
        return false;
    }

    private static String stripExe(String name)
    {
        return name.toLowerCase().endsWith(".exe") ? name.substring(0, name.length() - 4) : name;
    }

    /** The tick count of the last user input (see Idle). */
    public static int getLastInputTime()
    {
        return Idle.lastInputTime();
    }

    /**
     * Adds one entry per network interface with a hardware address: "name|MAC|address,...",
     * e.g. "eth0|00-11-22-33-44-55|192.168.0.2".
     */
    public static void getNetworkInterfaceInfo(Set result)
    {
        try
        {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0)
                    continue;
                StringBuffer buf = new StringBuffer(ni.getName()).append('|');
                for (int i = 0; i < mac.length; i++)
                    buf.append(i == 0 ? "" : "-").append(String.format("%02X", mac[i] & 0xFF));
                buf.append('|');
                boolean first = true;
                for (InetAddress address : Collections.list(ni.getInetAddresses()))
                {
                    buf.append(first ? "" : ",").append(address.getHostAddress());
                    first = false;
                }
                result.add(buf.toString());
            }
        }
        catch (IOException e)
        {
            // No interfaces to report.
        }
    }

    /** The text of a Win32 error code or HRESULT, with %1 replaced by formatString. */
    public static String getSystemMessage(int messageID, String formatString)
    {
        return SystemMessages.format(messageID, formatString);
    }

    /**
     * GetFileVersionInfo with VerQueryValue "\\": the file version of a Windows image ("MZ") from
     * the VS_FIXEDFILEINFO of its version resource, found by its signature 0xFEEF04BD;
     * dwFileVersionMS holds major and minor, dwFileVersionLS build and revision. False when the
     * file has no version resource (as Linux programs) or can't be read.
     */
    public static boolean getFileVersionNumber(String file, int[] major, int[] minor, int[] build, int[] revision)
    {
        ByteBuffer image;
        try
        {
            image = ByteBuffer.wrap(Files.readAllBytes(new File(file).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        }
        catch (IOException e)
        {
            return false;
        }
        if (image.limit() < 2 || image.getShort(0) != 0x5A4D) // "MZ"
            return false;
        for (int at = 0; at + 16 <= image.limit(); at++)
        {
            if (image.getInt(at) != 0xFEEF04BD)
                continue;
            int ms = image.getInt(at + 8); // after dwSignature and dwStrucVersion
            int ls = image.getInt(at + 12);
            major[0] = ms >>> 16;
            minor[0] = ms & 0xFFFF;
            build[0] = ls >>> 16;
            revision[0] = ls & 0xFFFF;
            return true;
        }
        return false;
    }

    // ----- drives and special folders ---------------------------------------------------------

    /** DRIVE_FIXED (3) for a local folder, DRIVE_REMOTE (4) on a network file system, DRIVE_NO_ROOT_DIR (1) if missing. */
    public static int GetDriveType(String rootPathName)
    {
        return Drives.type(rootPathName);
    }

    public static String QueryDosDevice(String deviceName)
    {
        return Drives.dosDevice(deviceName);
    }

    public static File[] listDrives()
    {
        return Drives.list();
    }

    public static boolean GetSpecialFolderInfo(int nFolderCSIDL, SHFILEINFO psfi)
    {
        String name = SpecialFolders.displayName(nFolderCSIDL);
        if (name == null)
            return false;
        copy(name, psfi.szDisplayName);
        copy("File Folder", psfi.szTypeName);
        psfi.dwAttributes = 0x10;
        return true;
    }

    public static String getSpecialFolderPath(int nFolderCSIDL)
    {
        return SpecialFolders.path(nFolderCSIDL);
    }

    // ----- registry -----------------------------------------------------------------------------

    public static int RegCreateKey(int hkey, String lpSubKey, int[] phkResult)
    {
        return Registry.openKey(hkey, trim(lpSubKey), true, phkResult);
    }

    public static int RegSetValueEx(int hKey, String lpValueName, int dwRest, int dwType, byte[] data, int cbData)
    {
        return Registry.setValue(hKey, trim(lpValueName), dwType, data, cbData);
    }

    // ----- compound documents -----------------------------------------------------------------

    /** A document without custom properties reads as empty; a read never writes, whatever create says. */
    public static int getCompoundDocumentUserProperties(String compoundDocument, Properties properties, boolean create)
    {
        return CompoundDocuments.getUserProperties(compoundDocument, properties);
    }

    public static int setCompoundDocumentUserProperties(String compoundDocument, Properties propertiesToSet)
    {
        return CompoundDocuments.setUserProperties(compoundDocument, propertiesToSet);
    }

    public static int getCompoundDocumentSummaryProperties(String compoundDocument, Properties properties)
    {
        return CompoundDocuments.getSummaryProperties(compoundDocument, properties);
    }

    public static int copySummaryPropertiesToUserProperties(String compoundDocument, Properties propertiesToIgnore)
    {
        return CompoundDocuments.copySummaryToUser(compoundDocument, propertiesToIgnore);
    }

    // ----- HTTP -------------------------------------------------------------------------------

    /**
     * POSTs message (or GETs, when message is null) to http(s)://toAddress:port/token and copies
     * the reply body to logOutput. A reply status other than 2xx is an IOException.
     */
    public static void postMessage(String toAddress, String token, int port, boolean useTls, byte[] message,
                    OutputStream logOutput) throws IOException
    {
        String path = token.startsWith("/") ? token : "/" + token;
        URL url = new URL(useTls ? "https" : "http", toAddress, port, path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(120000);
        try
        {
            if (message != null)
            {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setFixedLengthStreamingMode(message.length);
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(message);
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " from " + url);
            try (InputStream in = connection.getInputStream())
            {
                in.transferTo(logOutput);
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    // ----- per-user cipher --------------------------------------------------------------------

    /** AES-GCM under a key kept in the user's home (created on first use, readable by the user only). */
    public static byte[] encryptUserWin32(byte[] data)
    {
        try
        {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, userKey(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return out;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** null when the data was not sealed by this user (as CryptUnprotectData fails). */
    public static byte[] decryptUserWin32(byte[] encrypted)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, userKey(), new GCMParameterSpec(128, encrypted, 0, 12));
            return cipher.doFinal(encrypted, 12, encrypted.length - 12);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static synchronized SecretKeySpec userKey() throws IOException
    {
        Path file = Paths.get(System.getProperty("user.home"), ".config", "win32-standin", "user.key");
        if (!Files.exists(file))
        {
            Files.createDirectories(file.getParent());
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            Path tmp = Files.createTempFile(file.getParent(), "key", ".tmp");
            Files.write(tmp, secret);
            tmp.toFile().setReadable(false, false);
            tmp.toFile().setReadable(true, true);
            try
            {
                Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (IOException e)
            {
                Files.deleteIfExists(tmp);
            }
        }
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(Files.readAllBytes(file));
            digest.update(System.getProperty("user.name").getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(digest.digest(), "AES");
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
    }

    // ----- self test --------------------------------------------------------------------------

    /** Reads the fields of a FieldTestObject and checks they hold the values it declares. */
    public static void TestJavaClassFields(Object testObject)
    {
        try
        {
            Class c = testObject.getClass();
            String[][] expected = { { "i", "40" }, { "b", "10" }, { "s", "30" }, { "j", "50" },
                            { "s_i", "40" }, { "s_b", "10" }, { "s_s", "30" }, { "s_j", "50" } };
            for (String[] field : expected)
            {
                java.lang.reflect.Field f = c.getField(field[0]);
                f.setAccessible(true);
                Object value = f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : testObject);
                if (!String.valueOf(value).equals(field[1]))
                    throw new IllegalStateException("Field " + field[0] + " is " + value + ", expected " + field[1]);
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
