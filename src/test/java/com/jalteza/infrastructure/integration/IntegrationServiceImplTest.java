/*
 * Runs the integration server inside a layer limited to seven services and talks to it as an
 * editor add-in through AddInStandIn. The add-in finds the server through the ais.config file in
 * the default root application directory. Integration messages reach the domain as
 * IntegrationMessageEvent on the event bus, where Consumer queues them for the test. One test
 * registers an editor and reports a file as opened. The other sends ProcessURI without its URI
 * element and expects an error reply.
 */
package com.jalteza.infrastructure.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalteza.infrastructure.InfrastructureClientLayerImpl;
import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.InfrastructureLayer;
import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.event.EventBusImpl;
import com.jalteza.infrastructure.identifier.WindowsIdentifierFactory;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.integration.internal.Message;
import com.jalteza.infrastructure.preference.SystemPreferenceManagerImpl;
import com.jalteza.infrastructure.rootdirectory.RootApplicationDirectoryImpl;
import com.jalteza.infrastructure.rootdirectory.RootDirectory;
import com.jalteza.infrastructure.rootdirectory.RootDirectoryImpl;
import com.jalteza.infrastructure.util.GlobalThreadPoolImpl;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.addin.AddInStandIn;

public class IntegrationServiceImplTest {

    /**
     * Gives each test its own application directory and document folder, removed after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private InfrastructureLayer layer;
    private IntegrationService service;
    private AddInStandIn addIn;
    private File aisConfig;
    private final Consumer consumer = new Consumer();

    /** Stands where the domain's file store listens for integration messages. */
    public static class Consumer implements EventConsumer {
        /**
         * Events arrive on the bus's thread and the test thread polls them, so the queue must be
         * thread-safe.
         */
        final BlockingQueue events = new LinkedBlockingQueue();

        public void handleIntegrationMessageEvent(IntegrationMessageEvent event) {
            events.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The layer reads these properties when it is created, so they must be set before the
        // constructor runs.
        System.setProperty("ice.network.mode", "local");
        System.setProperty("ice.user.appdir", temp.newFolder("appdir").getPath());
        layer = new InfrastructureClientLayerImpl();
        // Only the services the integration server needs are registered, which keeps startup
        // small.
        layer.setServiceClasses(new Class[] {RootApplicationDirectoryImpl.class, RootDirectoryImpl.class,
            SystemPreferenceManagerImpl.class, WindowsIdentifierFactory.class, EventBusImpl.class, GlobalThreadPoolImpl.class, IntegrationServiceImpl.class});
        layer.instantiateRegisteredServices();
        layer.start();
        // as the identity manager does once a local identity exists
        ((InfrastructureContext) layer.getService(InfrastructureContext.class)).putRecursive("LOCAL_IDENTITY_ID", "id");
        ((EventBus) layer.getService(EventBus.class)).register(consumer);
        service = (IntegrationService) layer.getService(IntegrationService.class);
        // Started explicitly after the local identity entry is in the context and the consumer is
        // registered, so the first message already has somewhere to go.
        service.startupIntegrationServer();
        RootDirectory rootDirectory = (RootDirectory) layer.getService(RootDirectory.class);
        // The server's connection details are read from this file, so the add-in must be built
        // after startupIntegrationServer.
        aisConfig = new File(rootDirectory.getDefaultRootApplicationDirectory(), "ais.config");
        addIn = new AddInStandIn(aisConfig, "doc");
        addIn.connect();
    }

    @After
    public void tearDown() throws Exception {
        // The add-in closes first so that its connection ends before the server stops. The config
        // file lies outside the temporary folder and is removed by hand.
        addIn.close();
        layer.stop();
        aisConfig.delete();
    }

    @Test(timeout = 30000)
    public void anEditorRegistersAndItsFileOpenedReachesTheDomain() throws Exception {
        File document = temp.newFile("report.doc");

        // Registration is answered with a plain reply rather than an error.
        assertEquals(Message.REPLY_TYPE, addIn.register().getType());
        addIn.fileOpened(document);

        // Polls for up to 10 seconds and gets null if no event came.
        IntegrationMessageEvent event = (IntegrationMessageEvent) consumer.events.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals("FileOpened", event.getName());
        // The Path element carries the canonical form of the reported file.
        assertEquals(document.getCanonicalPath(), event.getMessage().elements().get("Path"));
        // the registered editor now answers for .doc files
        assertTrue(service.getEditor().isFileOpen(document.getCanonicalPath()));
    }

    @Test(timeout = 30000)
    public void aProcessUriWithoutUriIsAnsweredWithAnError() throws Exception {
        Message reply = addIn.sendEvent("ProcessURI");

        assertEquals(Message.ERROR_TYPE, reply.getType());
        // The error text is also the assertion message, so a failure shows what the server
        // actually replied.
        assertTrue((String) reply.elements().get("ErrMsg"), ((String) reply.elements().get("ErrMsg")).contains("Missing required element: URI"));
    }
}
