package com.jalteza.domain;

import com.jalteza.application.ApplicationClientLayerImpl;
import com.jalteza.application.ApplicationContext;
import com.jalteza.application.command.CommandLibrary;
import com.jalteza.application.command.CommandLibraryImpl;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.dto.SequenceableDTO;
import com.jalteza.domain.entity.EntityImpl;
import com.jalteza.domain.monitor.GlobalServicesAvailabilityMonitor;
import com.jalteza.domain.monitor.GlobalServicesAvailabilityMonitorImpl;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityFactory;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.domain.persistence.work.command.PersistentWorkStrategyImpl;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.IdentifierFactory;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.infrastructure.work.UnitOfWorkManager;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.work.command.Command;
import com.jalteza.infrastructure.work.command.CommandAbortedEvent;
import com.jalteza.infrastructure.work.command.CommandCommittedEvent;
import com.jalteza.infrastructure.work.command.CommandExecutor;
import com.jalteza.infrastructure.work.command.CommandExecutorImpl;
import com.jalteza.infrastructure.work.command.CommandImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import standin.server.GlobalServerStandIn;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.After;
import org.junit.Before;
import org.junit.rules.ExternalResource;

/**
 * Starts the application layer (with the domain layers under it) on a temporary data directory,
 * as Main builds it, and gives it a local identity made through the program's entity classes.
 */
public class DomainTestSupport {

    public final File appDir;
    public final Layer layer;
    public final ApplicationContext context;

    public DomainTestSupport() throws Exception {
        this(Files.createTempDirectory("domaintest").toFile());
    }

    public DomainTestSupport(File appDir) throws Exception {
        this.appDir = appDir;
        System.setProperty("ice.user.appdir", appDir.getPath());
        System.setProperty("ice.network.mode", "local");
        useDebianBerkeleyLibrary();
        layer = new ApplicationClientLayerImpl();
        layer.instantiateRegisteredServices();
        try {
            layer.start();
        } catch (RuntimeException e) {
            try {
                layer.stop();
            } catch (RuntimeException ignored) {
            }
            throw e;
        }
        context = (ApplicationContext) layer.getContext();
    }

    /** Berkeley DB's JNI part lives outside a java.library.path that names only other folders. */
    public static void useDebianBerkeleyLibrary() {
        if (System.getProperty("sleepycat.db.libfile") != null) return;
        File[] dirs = new File("/usr/lib").listFiles();
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            File lib = new File(dirs[i], "libdb_java-5.3.so");
            if (lib.exists()) System.setProperty("sleepycat.db.libfile", lib.getPath());
        }
    }

    /** The global server stand-in on its configured loopback port (one already there serves). */
    public static GlobalServerStandIn startServer() throws IOException {
        GlobalServerStandIn server =
            new GlobalServerStandIn(GlobalServerStandIn.loadLocalPrefs(), new File("stubs/server-files"), null);
        try {
            server.start();
        } catch (java.net.BindException inUse) {
            return null;
        }
        return server;
    }

    /** Class rule: the global server stand-in while the test class runs. */
    public static class Server extends ExternalResource {
        private GlobalServerStandIn server;

        protected void before() throws IOException {
            server = startServer();
        }

        protected void after() {
            if (server != null) server.stop();
        }
    }

    /** Base of the tests that each start the layer on a fresh temporary data directory. */
    public abstract static class LayerCase {
        protected DomainTestSupport app;

        @Before
        public void startLayer() throws Exception {
            app = new DomainTestSupport();
        }

        @After
        public void stopLayer() {
            if (app != null) app.stop();
        }
    }

    /** Base of the tests that start the layer with a local identity already made. */
    public abstract static class IdentityCase extends LayerCase {
        protected IdentityEntity me;

        @Before
        public void createIdentity() throws Exception {
            me = app.createLocalIdentity("tester@example.com");
        }
    }

    public CommandLibrary commands() {
        return context.getCommandLibrary();
    }

    public Object service(Class type) {
        return context.getService(type);
    }

    /** Runs work in one persistent unit of work, as the program's persistent commands do. */
    public Object inWork(final Work work) throws ApplicationException {
        return inWork(context, work);
    }

    public static Object inWork(ApplicationContext context, final Work work) throws ApplicationException {
        UnitOfWorkManager uow = (UnitOfWorkManager) context.getService(UnitOfWorkManager.class);
        return new CommandExecutorImpl(new CommandImpl(context) {
            public Object execute() throws ApplicationException {
                return work.run();
            }
        }, new PersistentWorkStrategyImpl(uow)).execute();
    }

    public interface Work {
        Object run() throws ApplicationException;
    }

    /**
     * Runs a command executor; a synchronous command is queued by the program and its outcome
     * comes back as a CommandCommittedEvent or CommandAbortedEvent, which this waits for.
     */
    public Object run(CommandExecutor executor) throws Exception {
        if (!executor.isSynchronous()) return executor.execute();
        Outcomes outcomes = new Outcomes();
        context.getEventBus().register(outcomes);
        try {
            executor.execute();
            Command command = executor.getCommand();
            long end = System.currentTimeMillis() + 20000;
            while (!outcomes.results.containsKey(command) && System.currentTimeMillis() < end) Thread.sleep(20);
            if (!outcomes.results.containsKey(command)) throw new AssertionError("no outcome for " + command);
            Object result = outcomes.results.get(command);
            if (result instanceof Failure) {
                Throwable t = ((Failure) result).throwable;
                if (t instanceof Exception) throw (Exception) t;
                throw (Error) t;
            }
            return result;
        } finally {
            context.getEventBus().unregister(outcomes);
        }
    }

    static class Failure {
        final Throwable throwable;

        Failure(Throwable throwable) {
            this.throwable = throwable;
        }
    }

    public static class Outcomes implements EventConsumer {
        final Map results = Collections.synchronizedMap(new HashMap());

        public void handleCommitted(CommandCommittedEvent event) {
            results.put(event.getCommand(), event.getCommandResult());
        }

        public void handleAborted(CommandAbortedEvent event) {
            results.put(event.getCommand(), new Failure(event.getThrowable()));
        }
    }

    /** Waits until the condition holds (or fails after ten seconds). */
    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Tracks the file and waits for the asynchronous registration to make its document. */
    public DocumentEntity track(final File file) throws Exception {
        run(commands().getTrackCommand(file));
        waitFor("document of " + file, new Condition() {
            public boolean holds() throws Exception {
                return findDocument(file) != null;
            }
        });
        return findDocument(file);
    }

    public DocumentEntity findDocument(File file) throws Exception {
        return (DocumentEntity) run(commands().getFindDocumentCommand(file));
    }

    /** Makes the program see the global server (the stand-in) as reachable. */
    public void connect() throws Exception {
        final GlobalServicesAvailabilityMonitorImpl monitor =
            (GlobalServicesAvailabilityMonitorImpl) service(GlobalServicesAvailabilityMonitor.class);
        monitor.monitorGlobalServices();
        waitFor("connection", new Condition() {
            public boolean holds() {
                return monitor.getAvailabilityState().isConnected();
            }
        });
    }

    /**
     * Ratifies the document with the server and waits for its latest version to be ratified and the
     * reply to be taken in (its last ratified time set, and then the document unchanged for 1 s, so
     * that no change of the ratification's own is still to come); the request is sent again while
     * the ratifier has not yet heard of the connection.
     */
    public DocumentEntity ratify(final File file) throws Exception {
        long start = System.currentTimeMillis();
        for (int attempt = 0; attempt < 10; attempt++) {
            run(((CommandLibraryImpl) commands()).getRatifyCommand(findDocument(file).getId()));
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) {
                DocumentEntity document = findDocument(file);
                if (document.getLatestKnownVersion().isRatifiedByServer() && document.getLastRatifiedTimestamp() >= start)
                    return unchanged(file);
                Thread.sleep(50);
            }
        }
        throw new AssertionError("timed out waiting for ratification of " + file);
    }

    /** The document of the file once its stored sequence number has stayed the same for 1 s (at most 20 s). */
    private DocumentEntity unchanged(File file) throws Exception {
        int last = -1;
        long since = System.currentTimeMillis();
        long end = since + 20000;
        DocumentEntity document = findDocument(file);
        while (System.currentTimeMillis() < end) {
            int sequence = ((SequenceableDTO) ((EntityImpl) document).getDTO()).getSequenceNumber();
            if (sequence != last) {
                last = sequence;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since >= 1000) {
                break;
            }
            Thread.sleep(50);
            document = findDocument(file);
        }
        return document;
    }

    /** A confirmed local identity for the local machine. */
    public IdentityEntity createLocalIdentity(String email) throws ApplicationException {
        return createLocalIdentity(context, email, null, null);
    }

    /**
     * A confirmed local identity for the local machine of the running context (display and short
     * name derived from the email when null), stored in one unit of work.
     */
    public static IdentityEntity createLocalIdentity(final ApplicationContext context, final String email,
            final String displayName, final String shortName) throws ApplicationException {
        return (IdentityEntity) inWork(context, new Work() {
            public Object run() throws ApplicationException {
                IdentityManager im = (IdentityManager) context.getService(IdentityManager.class);
                MachineEntity machine = im.getLocalMachine();
                IdentityEntityFactory f = (IdentityEntityFactory) context.getService(IdentityEntityFactory.class);
                IdentityEntity identity = f.createLocalRepresentation(
                    ((IdentifierFactory) context.getService(IdentifierFactory.class)).create(), email, displayName, shortName);
                identity.setStatusConfirmed();
                machine.setIdentity(identity);
                machine.setStatusConfirmed();
                return identity;
            }
        });
    }

    /** An empty Word file (OLE2 compound file) that the stand-in can stamp. */
    public File newWordFile(String name) throws IOException {
        return newWordFile(appDir, name, new byte[512]);
    }

    /** A Word file (OLE2 compound file) in appDir/docs whose WordDocument stream holds content. */
    public static File newWordFile(File appDir, String name, byte[] content) throws IOException {
        File dir = new File(appDir, "docs");
        dir.mkdirs();
        File file = new File(dir, name);
        POIFSFileSystem fs = new POIFSFileSystem();
        fs.createDocument(new java.io.ByteArrayInputStream(content), "WordDocument");
        FileOutputStream out = new FileOutputStream(file);
        try {
            fs.writeFilesystem(out);
        } finally {
            out.close();
            fs.close();
        }
        return file;
    }

    public void stop() {
        try {
            layer.stop();
        } finally {
            delete(appDir);
        }
    }

    public static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
        f.delete();
    }
}
