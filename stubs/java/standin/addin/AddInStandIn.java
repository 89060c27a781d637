/*
 * Stand-in for an Office add-in (not the program's code): a client of the program's
 * IntegrationServer. It reads the port from ais.config, connects on loopback, registers as the
 * editor of one file extension, sends the protocol's events (FileOpened and FileVersioned with
 * the document's custom properties, FileClosed, MenuShow, MenuInvoke, ProcessURI, ShowDashboard,
 * EmailFooterRequested) and answers the server's commands from the files on disk: OLE2 custom
 * properties through Apache POI for GetFileProperties / SetFileProperties, and the files it has
 * announced as open for IsFileOpen, IsFileModified, DoesFileHaveFocus and GetFileWithFocus, and
 * CompareFiles as Word does (the comparison shows in the second file). Like
 * Office, it reports a stamped document's last save (its modification time) as
 * "NextPage TimeStamp". It uses the program's own Protocol and Message classes for the wire.
 * Custom properties are written through the Windows stand-in's CompoundDocuments. A footer request
 * comes, as from the mail program's add-in, from a second connection registered as the e-mail client.
 * Start: java standin.addin.AddInStandIn <ais.config> <extension>, then one command a line on
 * standard input: open|version|close PATH (the rest of the line), menu [ROOT FILE], invoke ID [ROOT FILE],
 * uri URI, dashboard, footer html|rtf|txt [FILE...], quit. Without a root, menu asks for the toolbar's
 * IntegrationMenu and invoke runs one of its items; footer prints the footer text it gets back, or,
 * when the reply says not to attach it (DontShow), that no footer is added.
 */
package standin.addin;

import com.jalteza.infrastructure.integration.internal.Message;
import com.jalteza.infrastructure.integration.internal.Protocol;
import com.jalteza.infrastructure.integration.internal.ProtocolException;
import com.jalteza.infrastructure.util.DateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import standin.win32.CompoundDocuments;

public class AddInStandIn
{
    private static final long REPLY_TIMEOUT = 30000;

    private final Protocol protocol = new Protocol();
    private final File aisConfig;
    private final String extension;
    private final int port;
    private final Map replies = new HashMap();
    /** canonical path of each file announced open -> its modification time when announced */
    private final Map openFiles = new HashMap();
    private String focusedFile = "";
    private Socket socket;
    private OutputStream output;
    private int exchangeCount;

    public AddInStandIn(File aisConfig, String extension) throws IOException
    {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(aisConfig))
        {
            config.load(in);
        }
        this.port = Integer.parseInt(config.getProperty("port"));
        this.aisConfig = aisConfig;
        this.extension = extension;
    }

    /** Connects, takes the server's Connect reply and starts answering the server. */
    public void connect() throws IOException
    {
        socket = new Socket("127.0.0.1", port);
        output = socket.getOutputStream();
        final BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Message connected;
        try
        {
            connected = protocol.readMessage(input);
        }
        catch (ProtocolException e)
        {
            throw new IOException(e.getMessage());
        }
        if (connected == null || connected.getType() != Message.REPLY_TYPE)
            throw new IOException("No connect reply from the integration server: " + connected);
        Thread reader = new Thread(() -> readMessages(input), "AddInStandIn reader");
        reader.setDaemon(true);
        reader.start();
    }

    public void close() throws IOException
    {
        if (socket != null)
            socket.close();
    }

    public Message register() throws IOException
    {
        return sendEvent("EditorRegister", "EditorFor", extension);
    }

    public Message fileOpened(File file) throws IOException
    {
        String path = file.getCanonicalPath();
        synchronized (openFiles)
        {
            openFiles.put(path, Long.valueOf(file.lastModified()));
            focusedFile = path;
        }
        return postFileEvent("FileOpened", file, path);
    }

    public Message fileVersioned(File file) throws IOException
    {
        String path = file.getCanonicalPath();
        synchronized (openFiles)
        {
            if (openFiles.containsKey(path))
                openFiles.put(path, Long.valueOf(file.lastModified()));
        }
        return postFileEvent("FileVersioned", file, path);
    }

    /** Like Office's add-in, an opened or saved document's event carries its custom properties. */
    private Message postFileEvent(String event, File file, String path) throws IOException
    {
        Map properties = new HashMap();
        try
        {
            if (file.isFile() && file.length() > 0)
                properties = readProperties(file);
        }
        catch (Exception e)
        {
            throw new IOException(e.toString());
        }
        properties.put("Path", path);
        return postEvent(event, pairs(properties));
    }

    /** The names and values of a map, one after the other, as the events take them. */
    private static String[] pairs(Map elements)
    {
        String[] pairs = new String[2 * elements.size()];
        int i = 0;
        for (Iterator entries = elements.entrySet().iterator(); entries.hasNext(); i += 2)
        {
            Map.Entry entry = (Map.Entry) entries.next();
            pairs[i] = (String) entry.getKey();
            pairs[i + 1] = (String) entry.getValue();
        }
        return pairs;
    }

    public Message fileClosed(File file) throws IOException
    {
        String path = file.getCanonicalPath();
        synchronized (openFiles)
        {
            openFiles.remove(path);
            if (path.equals(focusedFile))
                focusedFile = "";
        }
        return postEvent("FileClosed", "Path", path);
    }

    /** The context menu of a file under root; with no root, the toolbar's IntegrationMenu. */
    public Message menuShow(String root, String file) throws IOException
    {
        return sendEvent("MenuShow", "MenuId", root == null ? "IntegrationMenu" : null, "Root", root, "File1", file);
    }

    public Message menuInvoke(String id, String root, String file) throws IOException
    {
        return sendEvent("MenuInvoke", "ID", id, "Root", root, "File1", file);
    }

    public Message processURI(String uri) throws IOException
    {
        return sendEvent("ProcessURI", "URI", uri);
    }

    public Message showDashboard() throws IOException
    {
        return sendEvent("ShowDashboard");
    }

    /**
     * As the mail program's add-in asks for a footer: from a second connection, registered as the
     * e-mail client (where the program sends the footer), naming each attached file with its stamped
     * version and carrying its custom properties. Returns the program's reply, which comes once the
     * footer dialog is answered.
     */
    public Message emailFooterRequested(String format, File... attachments) throws Exception
    {
        Map elements = new HashMap();
        for (int i = 0; i < attachments.length; i++)
        {
            Map properties = readProperties(attachments[i]);
            elements.putAll(properties);
            elements.put("NextPage Attachment" + (i + 1), attachments[i].getName() + "|" + properties.get("NextPage ExtendedVersionId"));
        }
        elements.put("EmailFormat", format);
        AddInStandIn mail = new AddInStandIn(aisConfig, extension);
        mail.connect();
        try
        {
            mail.sendEvent("EmailClientRegister");
            return mail.sendEvent("EmailFooterRequested", pairs(elements));
        }
        finally
        {
            mail.close();
        }
    }

    /** The footer text of a footer reply, joined from its segments; null when it carries none. */
    static String footerText(Message reply)
    {
        String count = (String) reply.elements().get("SegmentCount");
        if (count == null)
            return null;
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= Integer.parseInt(count); i++)
            text.append(reply.elements().get("Segment" + i));
        return text.toString();
    }

    /**
     * Sends a file event. The server answers these only when it refuses one, so this does not wait;
     * it returns the error reply if one has come back for an earlier file event, else null.
     */
    public Message postEvent(String event, String... namesAndValues) throws IOException
    {
        write(newRequest(event, namesAndValues));
        synchronized (replies)
        {
            for (Iterator i = replies.values().iterator(); i.hasNext();)
            {
                Message reply = (Message) i.next();
                if (reply.getType() == Message.ERROR_TYPE)
                {
                    i.remove();
                    return reply;
                }
            }
        }
        return null;
    }

    private Message newRequest(String event, String... namesAndValues)
    {
        Message request;
        synchronized (replies)
        {
            request = new Message(Message.REQUEST_TYPE, "addin" + (++exchangeCount));
        }
        request.elements().put("Event", event);
        for (int i = 0; i + 1 < namesAndValues.length; i += 2)
            if (namesAndValues[i + 1] != null)
                request.elements().put(namesAndValues[i], namesAndValues[i + 1]);
        return request;
    }

    /** Sends a request with the Event element and name/value pairs, and waits for its reply. */
    public Message sendEvent(String event, String... namesAndValues) throws IOException
    {
        Message request = newRequest(event, namesAndValues);
        write(request);
        long end = System.currentTimeMillis() + REPLY_TIMEOUT;
        synchronized (replies)
        {
            while (!replies.containsKey(request.getExchangeID()))
            {
                long left = end - System.currentTimeMillis();
                if (left <= 0 || socket.isClosed())
                    throw new IOException("No reply to " + request);
                try
                {
                    replies.wait(left);
                }
                catch (InterruptedException e)
                {
                    throw new IOException("Interrupted waiting for " + request);
                }
            }
            return (Message) replies.remove(request.getExchangeID());
        }
    }

    private synchronized void write(Message message) throws IOException
    {
        protocol.writeMessage(message, output);
        output.flush();
    }

    private void readMessages(BufferedReader input)
    {
        try
        {
            Message message;
            while ((message = protocol.readMessage(input)) != null)
            {
                if (message.getType() != Message.REQUEST_TYPE)
                {
                    synchronized (replies)
                    {
                        replies.put(message.getExchangeID(), message);
                        replies.notifyAll();
                    }
                }
                else if (message.equals(protocol.getDisconnectRequest()))
                {
                    write(protocol.getDisconnectReply());
                    break;
                }
                else
                {
                    write(answer(message));
                }
            }
        }
        catch (IOException | ProtocolException e)
        {
            // the server closed the connection
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
            synchronized (replies)
            {
                replies.notifyAll();
            }
        }
    }

    /** Answers one command of the server. */
    Message answer(Message request)
    {
        Map elements = request.elements();
        String command = (String) elements.get("Command");
        String path = (String) elements.get("Path");
        Message reply = new Message(Message.REPLY_TYPE, request.getExchangeID());
        try
        {
            if ("GetFileProperties".equals(command))
                reply.elements().putAll(readProperties(new File(path)));
            else if ("SetFileProperties".equals(command))
                writeProperties(new File(path), elements);
            else if ("IsFileOpen".equals(command))
                reply.elements().put(command, bool(openTime(path) != null));
            else if ("IsFileWriteable".equals(command))
                reply.elements().put(command, bool(new File(path).canWrite()));
            else if ("IsFileModified".equals(command))
            {
                Long opened = openTime(path);
                reply.elements().put(command, bool(opened != null && opened.longValue() != new File(path).lastModified()));
            }
            else if ("DoesFileHaveFocus".equals(command))
                reply.elements().put(command, bool(new File(path).getCanonicalPath().equals(focusedFile)));
            else if ("GetFileWithFocus".equals(command))
            {
                if (!focusedFile.isEmpty()) // no element when no file has the focus: the protocol has no empty values
                    reply.elements().put(command, focusedFile);
            }
            else if ("CompareFiles".equals(command))
                compare(elements);
            else if ("AYT".equals(command))
                reply.elements().put("Status", "OK");
            else if (!"UpdateMenuForFile".equals(command) && !"BringToFront".equals(command))
                return error(request, "Unsupported command: " + command);
        }
        catch (Exception e)
        {
            return error(request, e.toString());
        }
        return reply;
    }

    /**
     * As Word compares: the comparison shows in the second file (which the program stages under the
     * result's name), which takes the redline properties sent with the command and opens with the
     * focus.
     */
    private void compare(Map elements) throws Exception
    {
        File result = new File((String) elements.get("FileName2"));
        Map redline = new HashMap(elements);
        redline.keySet().removeIf(name -> ((String) name).startsWith("FileName") || ((String) name).startsWith("Author"));
        writeProperties(result, redline);
        synchronized (openFiles)
        {
            openFiles.put(result.getCanonicalPath(), Long.valueOf(result.lastModified()));
            focusedFile = result.getCanonicalPath();
        }
    }

    private Long openTime(String path) throws IOException
    {
        synchronized (openFiles)
        {
            return (Long) openFiles.get(new File(path).getCanonicalPath());
        }
    }

    private static String bool(boolean value)
    {
        return value ? "True" : "False";
    }

    private static Message error(Message request, String text)
    {
        Message error = new Message(Message.ERROR_TYPE, request.getExchangeID());
        error.elements().put("ErrCat", "2");
        error.elements().put("ErrNum", "0");
        error.elements().put("ErrMsg", text);
        return error;
    }

    private static boolean isOle2(File file) throws IOException
    {
        try (InputStream in = FileMagic.prepareToCheckMagic(new FileInputStream(file)))
        {
            return FileMagic.valueOf(in) == FileMagic.OLE2;
        }
    }

    /** The custom properties of an OLE2 document; none for any other file. */
    static Map readProperties(File file) throws Exception
    {
        Map result = new HashMap();
        if (!isOle2(file))
            return result;
        try (POIFSFileSystem fs = new POIFSFileSystem(file, true))
        {
            DirectoryEntry root = fs.getRoot();
            if (!root.hasEntry(DocumentSummaryInformation.DEFAULT_STREAM_NAME))
                return result;
            DocumentSummaryInformation info = (DocumentSummaryInformation) PropertySetFactory.create(
                root, DocumentSummaryInformation.DEFAULT_STREAM_NAME);
            CustomProperties custom = info.getCustomProperties();
            if (custom != null)
                for (Iterator i = custom.entrySet().iterator(); i.hasNext();)
                {
                    Map.Entry entry = (Map.Entry) i.next();
                    result.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
        }
        // as Office reports it: the document's last save, here the file's modification time
        if (!result.isEmpty())
            result.put("NextPage TimeStamp", DateUtils.renderIso8601Date(new Date(file.lastModified())));
        return result;
    }

    /** Sets (or, for the value ##DEL##, removes) custom properties of an OLE2 document, as Windows does. */
    static void writeProperties(File file, Map elements) throws Exception
    {
        Properties toSet = new Properties();
        toSet.putAll(elements);
        toSet.keySet().removeAll(Arrays.asList("Command", "Path", "Force", "PromptSaveAs"));
        int result = CompoundDocuments.setUserProperties(file.getPath(), toSet);
        if (result != CompoundDocuments.S_OK)
            throw new IOException("Writing the properties of " + file + " failed: 0x" + Integer.toHexString(result));
    }

    public static void main(String[] args) throws Exception
    {
        AddInStandIn addIn = new AddInStandIn(new File(args[0]), args.length > 1 ? args[1] : "doc");
        addIn.connect();
        System.out.println(addIn.register());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit"))
        {
            String[] word = line.trim().split("\\s+", 4);
            String arg = word.length > 1 ? word[1] : "";
            String path = line.trim().substring(word[0].length()).trim();
            Message reply;
            switch (word[0])
            {
                case "open": reply = addIn.fileOpened(new File(path)); break;
                case "version": reply = addIn.fileVersioned(new File(path)); break;
                case "close": reply = addIn.fileClosed(new File(path)); break;
                case "menu": reply = addIn.menuShow(word.length > 1 ? arg : null, word.length > 2 ? word[2] : null); break;
                case "invoke": reply = addIn.menuInvoke(arg, word.length > 2 ? word[2] : null, word.length > 3 ? word[3] : null); break;
                case "uri": reply = addIn.processURI(arg); break;
                case "dashboard": reply = addIn.showDashboard(); break;
                case "footer":
                    String[] names = line.trim().split("\\s+");
                    File[] attachments = new File[Math.max(names.length - 2, 0)];
                    for (int i = 0; i < attachments.length; i++)
                        attachments[i] = new File(names[i + 2]);
                    reply = addIn.emailFooterRequested(arg, attachments);
                    String footer = "True".equals(reply.elements().get("DontShow")) ? "no footer is added" : footerText(reply);
                    if (footer != null)
                    {
                        System.out.println(footer);
                        continue;
                    }
                    break;
                default: System.out.println("unknown command: " + word[0]); continue;
            }
            System.out.println(reply);
        }
        addIn.close();
    }
}
