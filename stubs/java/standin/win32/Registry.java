/*
 * Stand-in for the Windows registry, used by the "Win32" library stand-in (RegCreateKey,
 * RegSetValueEx) and by the stand-in org.eclipse.swt.internal.win32.OS (RegOpenKeyExW,
 * RegQueryValueExW, RegCloseKey). Keys and values live in a properties file under the data
 * directory (system property ice.user.appdir, else the program's default data directory), read
 * again on each open and written on each change. Names compare without case, as in Windows.
 * The one key Windows itself keeps, HKLM\SOFTWARE\Clients\Mail, answers from this machine: its
 * default value (unless one was stored) names the desktop's default mailto handler.
 */
package standin.win32;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Registry
{
    public static final String FILE_NAME = "win32-registry.properties";

    static final int ERROR_SUCCESS = 0;
    static final int ERROR_FILE_NOT_FOUND = 2;
    static final int ERROR_INVALID_HANDLE = 6;
    static final int ERROR_MORE_DATA = 234;

    /** Open keys: handle to key path, e.g. "HKEY_CURRENT_USER\Software\Classes". */
    private static final Map openKeys = new HashMap();
    private static final String MAIL_CLIENTS = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Clients\\Mail";
    private static int nextHandle = 0x100;

    private static String rootName(int hKey)
    {
        switch (hKey)
        {
            case 0x80000000: return "HKEY_CLASSES_ROOT";
            case 0x80000001: return "HKEY_CURRENT_USER";
            case 0x80000002: return "HKEY_LOCAL_MACHINE";
            case 0x80000003: return "HKEY_USERS";
            case 0x80000005: return "HKEY_CURRENT_CONFIG";
            default: return null;
        }
    }

    static File file()
    {
        return new File(Win32StandIn.dataDirectory(), FILE_NAME);
    }

    private static Properties load()
    {
        Properties store = new Properties();
        File file = file();
        if (file.exists())
        {
            try (InputStream in = new FileInputStream(file))
            {
                store.load(in);
            }
            catch (IOException e)
            {
                // An unreadable store reads as empty.
            }
        }
        return store;
    }

    private static boolean save(Properties store)
    {
        File file = file();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file))
        {
            store.store(out, "Registry of the Win32 stand-in");
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private static String path(int hKey)
    {
        String root = rootName(hKey);
        if (root != null)
            return root;
        synchronized (openKeys)
        {
            return (String) openKeys.get(Integer.valueOf(hKey));
        }
    }

    private static String keyEntry(String path)
    {
        return "key:" + path.toLowerCase();
    }

    private static String valueEntry(String path, String name)
    {
        return "value:" + path.toLowerCase() + "|" + name.toLowerCase();
    }

    /** RegOpenKeyEx (create false) and RegCreateKey (create true). */
    public static synchronized int openKey(int hKey, String subKey, boolean create, int[] phkResult)
    {
        String parent = path(hKey);
        if (parent == null)
            return ERROR_INVALID_HANDLE;
        String path = parent;
        if (subKey != null)
        {
            for (String part : subKey.split("\\\\"))
            {
                if (part.length() == 0)
                    continue;
                path += "\\" + part;
                if (create)
                {
                    Properties store = load();
                    if (store.getProperty(keyEntry(path)) == null)
                    {
                        store.setProperty(keyEntry(path), path);
                        save(store);
                    }
                }
            }
        }
        if (!path.equals(parent) && load().getProperty(keyEntry(path)) == null && !path.equalsIgnoreCase(MAIL_CLIENTS))
            return ERROR_FILE_NOT_FOUND;
        synchronized (openKeys)
        {
            int handle = nextHandle;
            nextHandle += 4;
            openKeys.put(Integer.valueOf(handle), path);
            phkResult[0] = handle;
        }
        return ERROR_SUCCESS;
    }

    public static int closeKey(int hKey)
    {
        if (rootName(hKey) != null)
            return ERROR_SUCCESS;
        synchronized (openKeys)
        {
            return openKeys.remove(Integer.valueOf(hKey)) != null ? ERROR_SUCCESS : ERROR_INVALID_HANDLE;
        }
    }

    /** RegSetValueEx: keeps the type and the cbData bytes of data. */
    public static synchronized int setValue(int hKey, String name, int type, byte[] data, int cbData)
    {
        String path = path(hKey);
        if (path == null)
            return ERROR_INVALID_HANDLE;
        byte[] bytes = new byte[Math.min(cbData, data == null ? 0 : data.length)];
        if (data != null)
            System.arraycopy(data, 0, bytes, 0, bytes.length);
        Properties store = load();
        store.setProperty(valueEntry(path, name == null ? "" : name),
                        type + ":" + Base64.getEncoder().encodeToString(bytes));
        return save(store) ? ERROR_SUCCESS : 1021 /* ERROR_CANTWRITE */;
    }

    /**
     * RegQueryValueExW: copies the value's bytes into lpData as UTF-16LE chars; *lpcbData is the
     * size of lpData in bytes on entry and the size of the value on return.
     */
    public static synchronized int queryValue(int hKey, String name, int[] lpType, char[] lpData, int[] lpcbData)
    {
        String path = path(hKey);
        if (path == null)
            return ERROR_INVALID_HANDLE;
        String entry = load().getProperty(valueEntry(path, name == null ? "" : name));
        if (entry == null && path.equalsIgnoreCase(MAIL_CLIENTS) && (name == null || name.length() == 0))
            entry = "1:" + Base64.getEncoder().encodeToString((defaultMailClient() + '\0').getBytes(StandardCharsets.UTF_16LE));
        if (entry == null)
            return ERROR_FILE_NOT_FOUND;
        int colon = entry.indexOf(':');
        byte[] bytes = Base64.getDecoder().decode(entry.substring(colon + 1));
        if (lpType != null)
            lpType[0] = Integer.parseInt(entry.substring(0, colon));
        int room = lpcbData == null ? 0 : lpcbData[0];
        if (lpcbData != null)
            lpcbData[0] = bytes.length;
        if (lpData == null)
            return ERROR_SUCCESS;
        if (bytes.length > room || bytes.length > lpData.length * 2)
            return ERROR_MORE_DATA;
        for (int i = 0; i + 1 < bytes.length; i += 2)
            lpData[i / 2] = (char) ((bytes[i] & 0xFF) | ((bytes[i + 1] & 0xFF) << 8));
        return ERROR_SUCCESS;
    }

    /**
     * The name (the desktop entry's Name) of this machine's default mailto handler, found as
     * xdg-mime finds it: the first x-scheme-handler/mailto default in the mimeapps.list files of
     * the XDG config and data directories. "" when none is set, which is what Windows answers then.
     */
    static String defaultMailClient()
    {
        String home = System.getenv("HOME");
        List dataDirs = dirs("XDG_DATA_HOME", home + "/.local/share", "XDG_DATA_DIRS", "/usr/local/share:/usr/share");
        List lists = dirs("XDG_CONFIG_HOME", home + "/.config", "XDG_CONFIG_DIRS", "/etc/xdg");
        for (int i = 0; i < dataDirs.size(); i++)
            lists.add(dataDirs.get(i) + "/applications");
        for (int i = 0; i < lists.size(); i++)
        {
            String id = entry(new File((String) lists.get(i), "mimeapps.list"), "[Default Applications]", "x-scheme-handler/mailto");
            if (id == null)
                continue;
            id = id.split(";")[0].trim();
            for (int j = 0; j < dataDirs.size(); j++)
            {
                String name = entry(new File(dataDirs.get(j) + "/applications", id), "[Desktop Entry]", "Name");
                if (name != null)
                    return name;
            }
            return id.replaceFirst("\\.desktop$", "");
        }
        return "";
    }

    private static List dirs(String homeVariable, String home, String variable, String dirs)
    {
        List result = new ArrayList();
        String value = System.getenv(homeVariable);
        result.add(value == null || value.length() == 0 ? home : value);
        value = System.getenv(variable);
        String[] parts = (value == null || value.length() == 0 ? dirs : value).split(":");
        for (int i = 0; i < parts.length; i++)
            if (parts[i].length() > 0)
                result.add(parts[i]);
        return result;
    }

    /** The value of key in the section of a desktop-entry style file; null when it has none. */
    private static String entry(File file, String section, String key)
    {
        if (!file.isFile())
            return null;
        try
        {
            boolean inSection = false;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
            {
                line = line.trim();
                if (line.startsWith("["))
                    inSection = line.equals(section);
                else if (inSection && line.startsWith(key + "=") && line.length() > key.length() + 1)
                    return line.substring(key.length() + 1).trim();
            }
        }
        catch (IOException e)
        {
            // an unreadable file holds no default
        }
        return null;
    }
}
