/*
 * Runs a TCP server on the loopback address that local client processes find through a properties
 * stream holding its port and a named event that is set once the server is listening. startUp
 * binds to a free port, writes that port to the config stream, creates and sets the event, then
 * starts a daemon acceptor thread. The acceptor wraps each local connection in a ConnectionImpl
 * that shares the one MessageDispatcher, and prunes dead connections as new ones arrive. The
 * connections list is shared between the acceptor thread and callers of shutDown, getConnections
 * and printDiagnostics, so every access locks on it. shutDown needs a prior successful startUp: it
 * resets and closes the event, closes the channel to end the acceptor, and closes every
 * connection.
 */
package com.jalteza.infrastructure.integration.internal;

import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.os.windows.Win32Impl;
import com.jalteza.infrastructure.rootdirectory.RootDirectory;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Listens for connections and dispatches to MessageDispatcher when messages are received.
 */
public class IntegrationServer {
   
    private static final String AVAILABLE_EVENT_NAME = "NextPage Application Integration Server Available Event";
    private static final String CONFIG_FILE_NAME = "ais.config";
    private static final String PORT_KEY = "port";
    private static final String LOCAL_HOST = "127.0.0.1";

    private static final Logger logger = Logger.getLogger(IntegrationServer.class);
    private static final Win32 windows = new Win32Impl();

    private ServerSocketChannel socketChannel;
    private OutputStream configStream;
    /**
     * Filled by the acceptor thread and emptied by shutDown; getConnections hands out copies taken
     * under this list's monitor.
     */
    private final List connections = new ArrayList(10); // it is vital that we synchronize on this list
    private String eventName;
    /**
     * Holds the handle from CreateEvent in signalClients; it stays 0 until startUp reaches that
     * call, and shutDown resets and closes it.
     */
    private int /* HANDLE */ availableEvent;
    private Thread connectionAcceptThread;
    /**
     * Checked by the acceptor after each accept; a socket is registered only while this is true.
     */
    private boolean acceptingConnections;
    
    private MessageDispatcher messageDispatcher;


    /**
     * Opens the config file in the default root application directory at once, creating or
     * truncating it, so an IOException can come from here. The stream is closed only later, by
     * writeSocketConfig during startUp.
     */
    public IntegrationServer(InfrastructureContext context, MessageDispatcher messageDispatcher) throws IOException {
        this.messageDispatcher = messageDispatcher;
        RootDirectory rootDirService = (RootDirectory)context.getService(RootDirectory.class);
        File appDir = rootDirService.getDefaultRootApplicationDirectory();

        File configFile = new File(appDir, CONFIG_FILE_NAME);
        configStream = new FileOutputStream(configFile);
        eventName = AVAILABLE_EVENT_NAME;
    }


    /**
     * Takes the config stream and event name directly; startUp writes the port to the stream and
     * then closes it.
     */
    public IntegrationServer(MessageDispatcher messageDispatcher, OutputStream configStream, String eventName) {
        this.messageDispatcher = messageDispatcher;
        this.configStream = configStream;
        this.eventName = eventName;
    }


    public void startUp() throws IOException {

        // Bind to a free local port, publish it in the config, then signal the clients.
        socketChannel = ServerSocketChannel.open();
        // Port 0 lets the system pick any free port, so the actual port is known only after
        // binding, which is why it must be published afterwards.
        socketChannel.socket().bind(new InetSocketAddress(LOCAL_HOST, 0));
        try {
            writeSocketConfig(socketChannel.socket());
        }
        catch (IOException e) {
            // Without a published port no client could find the server, so the channel is closed
            // and nulled before rethrowing; shutDown will then fail its state check.
            socketChannel.close();
            socketChannel = null;
            throw e;
        }
        // Set before the event is signalled and the acceptor starts, so a client that connects as
        // soon as it sees the signal is registered.
        acceptingConnections = true;
        signalClients();
        logger.info("AIS accepting connections on " + socketChannel.socket().getLocalSocketAddress());

        connectionAcceptThread = new Thread(new ConnectionAcceptor(), "ICE: AIS-Acceptor");
        // A daemon thread, so a blocked accept doesn't keep the JVM running.
        connectionAcceptThread.setDaemon(true);
        connectionAcceptThread.start();
    }


    /**
     * Writes the bound port under the key "port" in Properties text form, so a bound port of 51234
     * produces the line port=51234 after a header comment. The stream is closed in the finally
     * block whether or not the write worked, so it can be used only once.
     */
    private void writeSocketConfig(ServerSocket serverSocket) throws IOException {
        assert configStream != null;
        assert serverSocket != null && serverSocket.getLocalPort() != -1;

        try {
            Properties props = new Properties();
            props.setProperty(PORT_KEY, Integer.toString(serverSocket.getLocalPort()));
            props.store(configStream, "Application Integration Server Configuration");
        }
        finally {
            configStream.close();
        }
    }


    private void signalClients() {
        // The event is created unsignalled with manual reset and then set, so it stays signalled
        // for every waiting client until shutDown resets it.
        availableEvent = windows.CreateEvent(null, true /* manual reset */, false /* initial state */, eventName);
        windows.SetEvent(availableEvent);
    }


    public void shutDown() throws IOException {
        // Fails when startUp never ran or failed to write the config. The event is reset first so
        // clients stop seeing the server as available before the socket goes away.
        Verify.state(socketChannel != null, "Shut down without start up");
        logger.debug("Starting shutdown...");

        windows.ResetEvent(availableEvent);
        windows.CloseHandle(availableEvent);
        
        socketChannel.close(); // this will cause the acceptor thread to exit

        acceptingConnections = false;
        // Holding the lock keeps the acceptor from adding a connection while the list is being
        // closed and cleared.
        synchronized (connections) {
            logger.debug("Closing " + connections.size() + " client connections");
            Iterator iter = connections.iterator();
            while (iter.hasNext()) {
                Connection connection = (Connection)iter.next();
                connection.close();
            }
            connections.clear();
        }

        logger.debug("Shutdown complete");
    }


    /**
     * The copy is taken under the lock, so callers may iterate it without holding the lock or
     * racing the acceptor.
     */
    List getConnections() {
        synchronized (connections) {
            return new ArrayList(connections);
        }
    }


    /**
     * Prints the event state, the server socket state and each connection numbered from 1. It
     * dereferences socketChannel, so it needs a prior successful startUp.
     */
    public void printDiagnostics(PrintStream out) {
        String state;
        // use OpenEvent(SYNCHRONIZE, ...) because we only want to inspect the state of the event
        int event = windows.OpenEvent(1048576 /* SYNCHRONIZE */, false /* bInheritHandle */, AVAILABLE_EVENT_NAME);
        if (event != 0) {
            // A timeout of 0 turns the wait into a poll of the event's state that never blocks.
            int eventState = windows.WaitForSingleObject(event, 0 /* milliseconds */);
            switch (eventState) {
            case 0: // WAIT_OBJECT_0
                state = "signaled";
                break;
            case 258: // WAIT_TIMEOUT
                state = "nonsignaled";
                break;
            default:
                state = "error - " + eventState;
            }
            // The handle opened only for inspection is closed here, so repeated diagnostics don't
            // pile up handles.
            windows.CloseHandle(event);
        }
        else {
            state = "event doesn't exist";
        }
        out.println("Server available event : " + state);

        out.println("Server socket " + socketChannel.socket().getLocalSocketAddress());
        out.println("  is open  : " + !socketChannel.socket().isClosed());
        out.println("  is bound : " + socketChannel.socket().isBound());

        List copy = getConnections();
        out.println("Connections (" + copy.size() + ") :");
        int connectionNumber = 1;
        Iterator iter = copy.iterator();
        while (iter.hasNext()) {
            out.print(Integer.toString(connectionNumber++) + ") ");
            ((Connection)iter.next()).printDiagnostics(out);
        }
    }


    /**
     * Runs on the acceptor thread and loops on a blocking accept until the server channel is
     * closed.
     */
    private class ConnectionAcceptor implements Runnable {
        
        public void run() {
            SocketChannel acceptedSocket;
            try {
                while (socketChannel.isOpen()) {
                    // This blocks; when shutDown closes the channel, the blocked accept throws
                    // AsynchronousCloseException and the loop ends.
                    acceptedSocket = socketChannel.accept();
                    if (acceptingConnections) {
                        if (isLocalConnection(acceptedSocket)) {
                            synchronized (connections) {
                                logger.debug("New client connected on port " + acceptedSocket.socket().getPort());
                                connections.add(new ConnectionImpl(acceptedSocket, messageDispatcher));
                                // Pruning on each new connection keeps closed clients from piling
                                // up in the list; it runs under the lock that its assertion
                                // requires.
                                clearDeadConnections();
                            }
                        }
                        else {
                            logger.debug("Connect attempted from non-local client: " + acceptedSocket.socket().getRemoteSocketAddress());
                            acceptedSocket.close();
                        }
                    }
                }
            }
            catch (AsynchronousCloseException e) {
                // This is expected when the socketChannel is closed from shutDown
            }
            catch (IOException ioe) {
                // Any other I/O failure ends the acceptor thread after logging, and no further
                // connections are accepted.
                logger.error("Exception while accepting connections", ioe);
            }
        }
        
        private boolean isLocalConnection(SocketChannel channel) {
            assert channel != null;
            InetAddress remoteAddress = ((InetSocketAddress)channel.socket().getRemoteSocketAddress()).getAddress();
            return LOCAL_HOST.equals(remoteAddress.getHostAddress());
        }


        /**
         * Dead connections are collected first and removed afterwards, because removing from the
         * list while iterating it would throw ConcurrentModificationException. The caller must
         * hold the lock on connections.
         */
        private void clearDeadConnections() {
            assert Thread.holdsLock(connections);
            List toRemove = new ArrayList(10);
            Iterator iter = connections.iterator();
            while (iter.hasNext()) {
                Connection connection = (Connection)iter.next();
                if (!connection.isAlive()) {
                    toRemove.add(connection);
                }
            }
            connections.removeAll(toRemove);
        }
        
    }
}
