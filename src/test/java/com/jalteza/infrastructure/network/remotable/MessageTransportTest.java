/*
 * Starts the test server and a layer holding the identifier factory, event bus, thread pool,
 * unit-of-work manager, remotable factory map and marshal service, with the identity and
 * ratification message transports listed last. Each test looks a transport up by its interface,
 * sends one request object, and checks either the reply or the exception thrown. tearDown stops
 * the layer before the server. The last test stops the server itself first, so tearDown stops it a
 * second time.
 */
package com.jalteza.infrastructure.network.remotable;

import static org.junit.Assert.assertEquals;

import com.jalteza.domain.document.remotable.DocumentPollReply;
import com.jalteza.domain.document.remotable.DocumentPollRequest;
import com.jalteza.domain.identity.remotable.PublicKeyRemotable;
import com.jalteza.domain.identity.remotable.RegisterLocalIdentityRemotable;
import com.jalteza.exception.ServiceCommunicationException;
import com.jalteza.infrastructure.InfrastructureLayer;
import com.jalteza.infrastructure.event.EventBusImpl;
import com.jalteza.infrastructure.identifier.WindowsIdentifierFactory;
import com.jalteza.infrastructure.identifier.IdentifierImpl;
import com.jalteza.infrastructure.marshal.MarshalServiceImpl;
import com.jalteza.infrastructure.marshal.RemotableFactoryMapImpl;
import com.jalteza.infrastructure.network.NetworkTestLayer;
import com.jalteza.infrastructure.network.remotable.exception.LicenseInvalidException;
import com.jalteza.infrastructure.util.GlobalThreadPoolImpl;
import com.jalteza.infrastructure.work.UnitOfWorkManager;

import java.security.KeyPairGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.server.GlobalServerStandIn;

/** The identity and ratification transports against the global server stand-in. */
public class MessageTransportTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private GlobalServerStandIn server;
    private InfrastructureLayer layer;

    @Before
    public void setUp() throws Exception {
        server = NetworkTestLayer.startServer();
        layer = NetworkTestLayer.start(temp, new Class[] {
            WindowsIdentifierFactory.class, EventBusImpl.class, GlobalThreadPoolImpl.class, UnitOfWorkManager.class,
            RemotableFactoryMapImpl.class, MarshalServiceImpl.class,
            HTTPSIdentityServiceMessageTransport.class, HTTPRatificationMessageTransport.class});
    }

    @After
    public void tearDown() {
        layer.stop();
        server.stop();
    }

    @Test(expected = LicenseInvalidException.class, timeout = 20000)
    public void registeringALocalIdentityWithALicenceKeyIsRefused() throws Exception {
        RegisterLocalIdentityRemotable request = new RegisterLocalIdentityRemotable() { };
        request.setIdentityId(new IdentifierImpl(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));
        request.setEmail("someone@example.com");
        // The request carries a licence key, and the test expects the server's answer to come out
        // of the transport as LicenseInvalidException.
        request.setLicenseKey("ABCD-EFGH");
        request.setClientVersion("2.0");
        request.setMachineId(new IdentifierImpl(new byte[] {8, 7, 6, 5, 4, 3, 2, 1}));
        request.setMachineAlias("machine");
        // A new RSA key pair is made on each run; only its public key goes into the request.
        request.setPublicKeyRemotable(new PublicKeyRemotable(
            KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic()));

        SecureIdentityServiceMessageTransport transport =
            (SecureIdentityServiceMessageTransport) layer.getService(SecureIdentityServiceMessageTransport.class);
        // No return value is checked: the test passes only if sendMessage throws
        // LicenseInvalidException.
        transport.sendMessage(request);
    }

    @Test(timeout = 20000)
    public void aDocumentPollComesBackAsAReplyToThatPoll() throws Exception {
        DocumentPollRequest poll = new DocumentPollRequest(new IdentifierImpl(new byte[] {1, 1, 1, 1, 1, 1, 1, 1}));
        RatificationMessageTransport transport =
            (RatificationMessageTransport) layer.getService(RatificationMessageTransport.class);

        // sendMessage returns a general result, which is cast to the reply type expected for a
        // poll.
        DocumentPollReply reply = (DocumentPollReply) transport.sendMessage(poll);
        // The reply is decompressed against the poll it answers before its outdated ids are read.
        reply.decompress(poll);

        // The test server reports none of the polled documents as outdated.
        assertEquals(0, reply.getOutdatedDocumentIds().length);
    }

    @Test(expected = ServiceCommunicationException.class, timeout = 20000)
    public void withTheServerDownASendFailsAsACommunicationError() throws Exception {
        // Stopping the server before the send makes the connection fail; tearDown calls stop again
        // afterwards.
        server.stop();
        RatificationMessageTransport transport =
            (RatificationMessageTransport) layer.getService(RatificationMessageTransport.class);

        // The connection failure must reach the caller as ServiceCommunicationException.
        transport.sendMessage(new DocumentPollRequest(new IdentifierImpl(new byte[] {1, 1, 1, 1, 1, 1, 1, 1})));
    }
}
