/*
 * Stand-in for the OLE2 property calls of the "Win32" library (IPropertySetStorage on the
 * \005SummaryInformation and \005DocumentSummaryInformation streams), done with Apache POI:
 * custom (user) properties are read and written as strings in the DocumentSummaryInformation's
 * custom section, summary properties are read under their PIDSI_* names (dates in ISO 8601, as the
 * program's DateUtils renders them). Failures return the storage HRESULTs Windows gives:
 * STG_E_FILENOTFOUND, STG_E_FILEALREADYEXISTS for a file that is no compound file,
 * STG_E_ACCESSDENIED, STG_E_LOCKVIOLATION, STG_E_READFAULT / STG_E_WRITEFAULT. The Office add-in's
 * stand-in writes its properties here too.
 */
package standin.win32;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import com.jalteza.infrastructure.util.DateUtils;

public class CompoundDocuments
{
    public static final int S_OK = 0;
    static final int S_FALSE = 1;
    static final int STG_E_FILENOTFOUND = 0x80030002;
    static final int STG_E_ACCESSDENIED = 0x80030005;
    static final int STG_E_WRITEFAULT = 0x8003001D;
    static final int STG_E_READFAULT = 0x8003001E;
    static final int STG_E_LOCKVIOLATION = 0x80030021;
    static final int STG_E_FILEALREADYEXISTS = 0x80030050;

    /** The OLE2 compound file signature. */
    private static final byte[] SIGNATURE = { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A,
                    (byte) 0xE1 };

    /** Writes must hold the file alone, as the Windows share modes require. */
    private static final Object lock = new Object();

    static int isStorageFile(String fileName)
    {
        File file = new File(fileName);
        if (!file.isFile())
            return STG_E_FILENOTFOUND;
        byte[] head = new byte[SIGNATURE.length];
        try (InputStream in = new FileInputStream(file))
        {
            int n = in.readNBytes(head, 0, head.length);
            return n == head.length && Arrays.equals(head, SIGNATURE) ? S_OK : S_FALSE;
        }
        catch (IOException e)
        {
            return STG_E_ACCESSDENIED;
        }
    }

    /** 0 when the file can be opened as a compound file, else its HRESULT. */
    private static int check(String fileName, boolean write)
    {
        int storage = isStorageFile(fileName);
        if (storage == S_FALSE)
            return STG_E_FILEALREADYEXISTS;
        if (storage != S_OK)
            return storage;
        File file = new File(fileName);
        if (write && !file.canWrite())
            return STG_E_ACCESSDENIED;
        return S_OK;
    }

    private static PropertySet read(DirectoryEntry root, String stream) throws Exception
    {
        if (!root.hasEntry(stream))
            return null;
        try (DocumentInputStream in = new DocumentInputStream((DocumentEntry) root.getEntry(stream)))
        {
            return PropertySetFactory.create(in);
        }
    }

    private static String text(Object value)
    {
        if (value instanceof Date)
            return DateUtils.renderIso8601Date((Date) value);
        if (value instanceof byte[])
            return new String((byte[]) value);
        return value == null ? null : value.toString();
    }

    static int getUserProperties(String fileName, Properties properties)
    {
        int result = check(fileName, false);
        if (result != S_OK)
            return result;
        try (POIFSFileSystem fs = new POIFSFileSystem(new File(fileName), true))
        {
            PropertySet set = read(fs.getRoot(), DocumentSummaryInformation.DEFAULT_STREAM_NAME);
            if (set instanceof DocumentSummaryInformation)
            {
                CustomProperties custom = ((DocumentSummaryInformation) set).getCustomProperties();
                if (custom != null)
                {
                    for (Object o : custom.entrySet())
                    {
                        Map.Entry entry = (Map.Entry) o;
                        String value = text(entry.getValue());
                        if (entry.getKey() != null && value != null)
                            properties.setProperty((String) entry.getKey(), value);
                    }
                }
            }
            return S_OK;
        }
        catch (Exception e)
        {
            return STG_E_READFAULT;
        }
    }

    static int getSummaryProperties(String fileName, Properties properties)
    {
        int result = check(fileName, false);
        if (result != S_OK)
            return result;
        try (POIFSFileSystem fs = new POIFSFileSystem(new File(fileName), true))
        {
            PropertySet set = read(fs.getRoot(), SummaryInformation.DEFAULT_STREAM_NAME);
            if (set instanceof SummaryInformation)
            {
                SummaryInformation si = (SummaryInformation) set;
                put(properties, "PIDSI_TITLE", si.getTitle());
                put(properties, "PIDSI_SUBJECT", si.getSubject());
                put(properties, "PIDSI_AUTHOR", si.getAuthor());
                put(properties, "PIDSI_KEYWORDS", si.getKeywords());
                put(properties, "PIDSI_COMMENTS", si.getComments());
                put(properties, "PIDSI_TEMPLATE", si.getTemplate());
                put(properties, "PIDSI_LASTAUTHOR", si.getLastAuthor());
                put(properties, "PIDSI_REVNUMBER", si.getRevNumber());
                put(properties, "PIDSI_APPNAME", si.getApplicationName());
                put(properties, "PIDSI_LASTPRINTED", si.getLastPrinted());
                put(properties, "PIDSI_CREATE_DTM", si.getCreateDateTime());
                put(properties, "PIDSI_LASTSAVE_DTM", si.getLastSaveDateTime());
                if (si.getPageCount() != 0)
                    put(properties, "PIDSI_PAGECOUNT", Integer.valueOf(si.getPageCount()));
                if (si.getWordCount() != 0)
                    put(properties, "PIDSI_WORDCOUNT", Integer.valueOf(si.getWordCount()));
                if (si.getCharCount() != 0)
                    put(properties, "PIDSI_CHARCOUNT", Integer.valueOf(si.getCharCount()));
            }
            return S_OK;
        }
        catch (Exception e)
        {
            return STG_E_READFAULT;
        }
    }

    private static void put(Properties properties, String key, Object value)
    {
        String text = text(value);
        if (text != null)
            properties.setProperty(key, text);
    }

    /** Sets each property as a string; the value "##DEL##" deletes the property. */
    public static int setUserProperties(String fileName, Properties toSet)
    {
        return write(fileName, toSet, false);
    }

    /** For each summary property named by a key of map, sets the user property named by its value. */
    static int copySummaryToUser(String fileName, Properties map)
    {
        Properties summary = new Properties();
        int result = getSummaryProperties(fileName, summary);
        if (result != S_OK)
            return result;
        Properties toSet = new Properties();
        for (Enumeration names = map.propertyNames(); names.hasMoreElements();)
        {
            String name = (String) names.nextElement();
            String value = summary.getProperty(name);
            if (value != null)
                toSet.setProperty(map.getProperty(name), value);
        }
        return write(fileName, toSet, true);
    }

    private static int write(String fileName, Properties toSet, boolean plain)
    {
        int result = check(fileName, true);
        if (result != S_OK)
            return result;
        synchronized (lock)
        {
            // The file lock only probes: it is released before POI opens and rewrites the file, so
            // another process can open the file while it is being written. An exclusive Windows
            // share mode denies other opens for as long as the file stays open.
            try (RandomAccessFile raf = new RandomAccessFile(fileName, "rw"); FileLock held = raf.getChannel().tryLock())
            {
                if (held == null)
                    return STG_E_LOCKVIOLATION;
                held.release();
            }
            catch (IOException e)
            {
                return STG_E_ACCESSDENIED;
            }
            catch (java.nio.channels.OverlappingFileLockException e)
            {
                return STG_E_LOCKVIOLATION;
            }
            try (POIFSFileSystem fs = new POIFSFileSystem(new File(fileName), false))
            {
                DirectoryEntry root = fs.getRoot();
                PropertySet set = read(root, DocumentSummaryInformation.DEFAULT_STREAM_NAME);
                DocumentSummaryInformation dsi = set instanceof DocumentSummaryInformation
                                ? (DocumentSummaryInformation) set : PropertySetFactory.newDocumentSummaryInformation();
                CustomProperties custom = dsi.getCustomProperties();
                if (custom == null)
                    custom = new CustomProperties();
                else
                    // setCustomProperties adds to the section it finds; the old one goes first so
                    // deletions hold.
                    dsi.removeCustomProperties();
                for (Enumeration names = toSet.propertyNames(); names.hasMoreElements();)
                {
                    String name = (String) names.nextElement();
                    String value = toSet.getProperty(name);
                    if (!plain && "##DEL##".equals(value))
                        custom.remove(name);
                    else
                        custom.put(name, value);
                }
                dsi.setCustomProperties(custom);
                dsi.write(root, DocumentSummaryInformation.DEFAULT_STREAM_NAME);
                fs.writeFilesystem();
                return S_OK;
            }
            catch (Exception e)
            {
                return STG_E_WRITEFAULT;
            }
        }
    }
}
