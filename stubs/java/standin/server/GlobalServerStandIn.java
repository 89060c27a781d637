/*
 * Stand-in for the global server (not the program's code): a loopback HTTP server for the
 * program's "local" network mode. It reads requests and writes replies with the program's own
 * MarshalServiceImpl and remotable classes, on the paths the local.* system preferences name.
 *  - identity: registering a local identity with a licence key, and refreshing it (the licence
 *    question), are always refused with LicenseInvalidException; it registers no one, so every
 *    other request that names an identity or a machine is answered "not found", and the update
 *    poll finds nothing to update.
 *  - ratification: DocumentUpdateRequest ratifies the versions it is sent and keeps them;
 *    DocumentPollRequest names the documents whose kept state differs from the client's.
 *  - stats: form posts are accepted and kept (in memory, and appended to a file when one is given).
 *  - anything else (footer manifest and footers, update manifest) is a file under the files folder.
 * Start: java standin.server.GlobalServerStandIn [files-folder] [stats-file]
 * (port and paths from /default_system_prefs.properties on the classpath).
 */
package standin.server;

import com.jalteza.domain.document.remotable.DocumentPollReply;
import com.jalteza.domain.document.remotable.DocumentPollRequest;
import com.jalteza.domain.document.remotable.DocumentUpdate;
import com.jalteza.domain.document.remotable.DocumentUpdateRequest;
import com.jalteza.domain.identity.remotable.FindIdentityByEmailRemotable;
import com.jalteza.domain.identity.remotable.FindIdentityRemotable;
import com.jalteza.domain.identity.remotable.IsIdentityServerUpdateRequiredRemotable;
import com.jalteza.domain.identity.remotable.IsIdentityServerUpdateRequiredReplyRemotable;
import com.jalteza.domain.identity.remotable.IsIdentityServerUpdateRequiredResult;
import com.jalteza.domain.identity.remotable.RefreshLocalIdentityRemotable;
import com.jalteza.domain.identity.remotable.RegisterLocalIdentityRemotable;
import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.MarshalServiceImpl;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactoryMap;
import com.jalteza.infrastructure.network.remotable.AcknowledgeRemotable;
import com.jalteza.infrastructure.network.remotable.PingRemotable;
import com.jalteza.infrastructure.network.remotable.exception.IdentityNotFoundException;
import com.jalteza.infrastructure.network.remotable.exception.InvalidRequestException;
import com.jalteza.infrastructure.network.remotable.exception.LicenseInvalidException;
import com.jalteza.infrastructure.network.remotable.exception.MachineNotFoundException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class GlobalServerStandIn
{
    private final Properties prefs;
    private final File filesFolder;
    private final File statsFile;
    private final MarshalServiceImpl marshalService;
    private final Map documents = new HashMap();
    private final List stats = Collections.synchronizedList(new ArrayList());
    private HttpServer server;

    public GlobalServerStandIn(Properties prefs, File filesFolder, File statsFile)
    {
        this.prefs = prefs;
        this.filesFolder = filesFolder;
        this.statsFile = statsFile;
        final RemotableFactoryMap factoryMap = new ServerFactoryMap();
        factoryMap.start();
        InfrastructureContext context = (InfrastructureContext) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] {InfrastructureContext.class},
            (proxy, method, args) -> "getService".equals(method.getName()) && args[0] == RemotableFactoryMap.class
                ? factoryMap : null);
        marshalService = new MarshalServiceImpl(context);
        marshalService.start();
    }

    /** The system preferences the program ships, read from the classpath. */
    public static Properties loadLocalPrefs() throws IOException
    {
        Properties prefs = new Properties();
        try (InputStream in = GlobalServerStandIn.class.getResourceAsStream("/default_system_prefs.properties"))
        {
            if (in == null)
                throw new IOException("default_system_prefs.properties is not on the classpath");
            prefs.load(in);
        }
        return prefs;
    }

    private String pref(String policy, String service, String field)
    {
        return prefs.getProperty("local." + policy + "." + service + "." + field);
    }

    public int getPort()
    {
        return server != null ? server.getAddress().getPort()
            : Integer.parseInt(pref("clear", "identityServer", "port"));
    }

    public synchronized void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            server = null;
        }
    }

    /** The stats posts received so far, as text. */
    public List getStats()
    {
        return new ArrayList(stats);
    }

    private boolean isPath(String path, String service)
    {
        return path.equals(pref("clear", service, "path")) || path.equals(pref("secure", service, "path"));
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] reply;
            if (isPath(path, "identityServer"))
                reply = marshalService.marshal(answerIdentity(marshalService.unmarshal(body)));
            else if (isPath(path, "ratificationServer"))
                reply = marshalService.marshal(answerRatification(marshalService.unmarshal(body)));
            else if (isPath(path, "stats"))
                reply = keepStats(new String(body, StandardCharsets.UTF_8));
            else
                reply = readFile(path);
            if (reply == null)
            {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(reply);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
        finally
        {
            exchange.close();
        }
    }

    Remotable answerIdentity(Remotable request)
    {
        if (request instanceof RegisterLocalIdentityRemotable || request instanceof RefreshLocalIdentityRemotable)
            return new LicenseInvalidException();
        if (request instanceof PingRemotable)
            return new AcknowledgeRemotable();
        if (request instanceof IsIdentityServerUpdateRequiredRemotable)
            // it holds no identity, so none of the client's needs an update, and it grants no licence time
            return new IsIdentityServerUpdateRequiredReplyRemotable(
                new IsIdentityServerUpdateRequiredResult(0L, false, new ArrayList()));
        if (request instanceof FindIdentityRemotable || request instanceof FindIdentityByEmailRemotable)
            return new IdentityNotFoundException();
        // every other request comes from a machine, and no machine is ever registered here
        return new MachineNotFoundException();
    }

    synchronized Remotable answerRatification(Remotable request)
    {
        if (request instanceof DocumentUpdateRequest)
        {
            DocumentUpdateRequest update = (DocumentUpdateRequest) request;
            List replies = new ArrayList();
            for (Iterator i = update.getDocumentUpdates().iterator(); i.hasNext();)
            {
                DocumentUpdate sent = (DocumentUpdate) i.next();
                HeldDocument held = (HeldDocument) documents.get(sent.getDocumentId());
                if (held == null)
                {
                    held = new HeldDocument(sent, update.getDefaultEditKey());
                    documents.put(sent.getDocumentId(), held);
                }
                held.merge(sent);
                replies.add(held);
            }
            return new UpdateReply(replies);
        }
        if (request instanceof DocumentPollRequest)
        {
            DocumentPollRequest poll = (DocumentPollRequest) request;
            Identifier[] ids = poll.getDocumentIds();
            Identifier[] ratified = poll.getServerRatifiedVersionIds();
            int[] fingerprints = poll.getEditKeyFingerprints();
            int[] generations = poll.getActivityGenerationNumbers();
            DocumentPollReply reply = new DocumentPollReply();
            for (int i = 0; i < ids.length; i++)
            {
                HeldDocument held = (HeldDocument) documents.get(ids[i]);
                if (held != null && (!same(held.serverRatifiedVersionId, ratified[i])
                    || held.editKeyFingerprint != fingerprints[i] || held.activityGenerationNumber != generations[i]))
                    reply.addOutdatedDocument(ids[i]);
            }
            reply.compress(poll);
            return reply;
        }
        return new InvalidRequestException();
    }

    private static boolean same(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    private byte[] keepStats(String form) throws IOException
    {
        stats.add(form);
        if (statsFile != null)
        {
            synchronized (stats)
            {
                try (OutputStream out = new FileOutputStream(statsFile, true))
                {
                    out.write((form + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return new byte[0];
    }

    private byte[] readFile(String path) throws IOException
    {
        File file = new File(filesFolder, path).getCanonicalFile();
        if (!file.getPath().startsWith(filesFolder.getCanonicalPath()) || !file.isFile())
            return null;
        return Files.readAllBytes(file.toPath());
    }

    public static void main(String[] args) throws IOException
    {
        File files = new File(args.length > 0 ? args[0] : "stubs/server-files");
        File statsFile = args.length > 1 ? new File(args[1]) : null;
        GlobalServerStandIn standIn = new GlobalServerStandIn(loadLocalPrefs(), files, statsFile);
        standIn.start();
        System.out.println("Global server stand-in on http://127.0.0.1:" + standIn.getPort() + "/ serving " + files.getAbsolutePath());
    }
}
