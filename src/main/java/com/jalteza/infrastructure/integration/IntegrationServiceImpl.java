/*
 * Routes integration messages from connected clients such as editors and email clients to the
 * application and builds their replies. dispatch reads the message's "Event" element: menu-show
 * requests and menu pushes go onto a queue drained by one background thread, which replies later
 * over the connection, while other events are either dispatched asynchronously, recorded as editor
 * or email-client registrations, or dispatched synchronously with a reply.
 * startupIntegrationServer reads the socket timeout and starts the server, and doStart starts the
 * dispatch thread. doPreStop queues a shutdown marker, waits for the thread to drain the queue,
 * then shuts the server down.
 */
package com.jalteza.infrastructure.integration;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.integration.internal.AIException;
import com.jalteza.infrastructure.integration.internal.ConnectedEditor;
import com.jalteza.infrastructure.integration.internal.Connection;
import com.jalteza.infrastructure.integration.internal.Editor;
import com.jalteza.infrastructure.integration.internal.EditorProxy;
import com.jalteza.infrastructure.integration.internal.EmailClient;
import com.jalteza.infrastructure.integration.internal.EmailClientImpl;
import com.jalteza.infrastructure.integration.internal.IntegrationServer;
import com.jalteza.infrastructure.integration.internal.Message;
import com.jalteza.infrastructure.integration.internal.MessageDispatcher;
import com.jalteza.infrastructure.integration.ui.MenuElement;
import com.jalteza.infrastructure.integration.ui.MenuInvokeEvent;
import com.jalteza.infrastructure.integration.ui.MenuShowEvent;
import com.jalteza.infrastructure.integration.ui.ShowDashboardEvent;
import com.jalteza.infrastructure.integration.ui.URIEvent;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.util.CompositeException;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Acts both as the public integration service and as the dispatcher the IntegrationServer calls
 * for each incoming message, so dispatch runs on the server's threads while queued work runs on
 * dispatchThread.
 */
public class IntegrationServiceImpl extends ManagedLifeCycleImpl implements IntegrationService, MessageDispatcher {

    private static final Logger logger = Logger.getLogger(IntegrationServiceImpl.class);
    private static final Logger menuLogger = Logger.getLogger("com.jalteza.menu");
    /**
     * Only the initial capacity of the operand list in getOperands; messages with more File
     * elements still have all of them read.
     */
    private static final int EXPECTED_OPERAND_BOUND = 25;
    private static final String MISSING_ELEMENT_ERROR = "Missing required element: ";
    /**
     * Passed to toArray only so that the result is typed as String[].
     */
    private static final String[] ZERO_LENGTH_STRING_ARRAY = new String[0];
    /**
     * Returned when a message has no File elements, so callers get a single empty operand rather
     * than an empty array.
     */
    private static final String[] EMPTY_STRING_ARRAY = { "" };

    private static final long RETRY_SLEEP = 500L;
    private static final String SOCKET_TIMEOUT_PROPERTY = "ai.socket.timeout";
    /**
     * Milliseconds; used until startupIntegrationServer replaces it with the "ai.socket.timeout"
     * preference.
     */
    private static final int SOCKET_TIMEOUT_DEFAULT = 7000;

    // used to mark the shutdown message in the integration dispatch queue
    private static final Object SHUTDOWN_EVENT = new Object();

    private InfrastructureContext context;
    private IntegrationServer server;
    /**
     * Collects editors registered through EditorRegister messages, keyed by file extension;
     * pushMenuToEditorsInternal sends menu updates through it.
     */
    private EditorProxy editor = new EditorProxy();
    private EmailClientImpl emailClient = new EmailClientImpl();

    /**
     * Passed to each ConnectedEditor and to the email client when they register, so its value at
     * registration time is the one they keep.
     */
    private int socketTimeout; // msec

    // processes events
    private Thread dispatchThread;
    /**
     * The constructor replaces this instance before handing it to the dispatcher, so dispatch,
     * pushMenuToEditors and doPreStop all use the queue the thread reads.
     */
    private LinkedQueue eventQueue = new LinkedQueue();

    public IntegrationServiceImpl(InfrastructureContext context) {
        assert context != null;
        this.context = context;
        this.socketTimeout = SOCKET_TIMEOUT_DEFAULT;

        this.eventQueue = new LinkedQueue();
        // Created here but started only in doStart; messages put on the queue before then wait
        // until the thread runs.
        this.dispatchThread = new Thread(new IntegrationDispatcher(eventQueue), "ICE: IntegrationDispatcher");
    }

    @Override
    public boolean isOperational() {
        // Besides the lifecycle state, the context must already hold a local identity id.
        return super.isOperational() && context.get("LOCAL_IDENTITY_ID") != null;
    }

    @Override
    public Message dispatch(Message event, Connection connection) {
        // The "Event" element names the handler; a message without it gets an error reply and is
        // not processed further.
        String eventName = (String) event.elements().get("Event");
        if (eventName == null) {
            if (!isOperational()) {
                String msg =
                        "received integration message prior to dispatch thread being operational: "
                                + MISSING_ELEMENT_ERROR
                                + "Event";
                logger.warn(msg);
                // With assertions enabled this fails only when the service is not yet operational;
                // otherwise the error reply is the only effect.
                assert false : msg;
            }
            return createErrorReply(event, MISSING_ELEMENT_ERROR + "Event");
        }

        try {
            // An early message is only logged (and asserted), then handled as usual.
            if (!isOperational()) {
                String msg =
                        "received integration message prior to dispatch thread being operational: " + eventName;
                logger.warn(msg);
                assert false : msg;
            }

            if (eventName.equals("MenuShow")) {
                MenuShowEvent menuShowEvent = createMenuShowEvent(event);
                try {
                    menuLogger.debug("adding MenuShowMessage to integration eventQueue");
                    // The menu is computed and the reply sent later by MenuShowMessage on the
                    // dispatch thread, keyed by this exchange id.
                    eventQueue.put(new MenuShowMessage(menuShowEvent, connection, event.getExchangeID()));
                } catch (InterruptedException e) {
                    // todo: perhaps reply with a "busy, try again" message here
                    logger.error("Thread interrupted while enqueueing MenuShowEvent", e);
                }
                return null; // we must return null since we will be asynchronously replying
            } else if (eventName.equals("MenuInvoke")) {
                // The connection's registration string becomes the event source;
                // createMenuInvokeEvent substitutes "context.menu" when it is null.
                MenuInvokeEvent mievent = createMenuInvokeEvent(event, connection.getRegistration());
                mievent.dispatchAsynchronously();
            } else if (eventName.equals("EditorRegister")) {
                String extension = (String) event.elements().get("EditorFor");
                // The editor keeps this connection and the current socket timeout; the connection
                // is then labelled with its extension for diagnostics.
                editor.addEditor(new ConnectedEditor(connection, extension, socketTimeout), extension);
                connection.setRegsitration("Editor for ." + extension);
                logger.debug("Editor registered for file extension: " + extension);
            } else if (eventName.equals("EmailClientRegister")) {
                // Multiple email clients may register with IntegrationServer, but
                // only the last one matters.
                emailClient.setConnection(connection, socketTimeout);
                connection.setRegsitration("Email client");
                logger.debug("Email client registered");
            } else if (eventName.equals("EmailFooterRequested")) {
                try {
                    // On success null is returned and no reply is sent here; if construction or
                    // dispatch throws, the error is logged and control falls through to the plain
                    // reply at the end.
                    final FooterMessageEvent footerEvent = new FooterMessageEvent(context, event);
                    footerEvent.dispatchOnNewThread();
                    return null;
                } catch (Throwable t) {
                    logger.error("Unable to handle footer request: ", t);
                }
            } else if (eventName.equals("ProcessURI")) {
                String uri = (String) event.elements().get("URI");
                if (uri == null) {
                    // Caught by the outer handler below and turned into an error reply.
                    throw new InvalidMessageException(MISSING_ELEMENT_ERROR + "URI");
                } else {
                    URIEvent uriEvent = new URIEvent(context, uri);
                    uriEvent.dispatchAsynchronously();
                }
            } else if (eventName.equals("ShowDashboard")) {
                ShowDashboardEvent showDashboardEvent = new ShowDashboardEvent(context);
                showDashboardEvent.dispatchAsynchronously();
            } else {
                // wrap any other message in a MessageEvent for synchronous dispatching
                IntegrationMessageEvent messageEvent = new IntegrationMessageEvent(context, event);
                try {
                    // Runs the handlers on this thread, so the reply can carry whatever they set;
                    // a CompositeException is reported and answered with an error reply.
                    messageEvent.dispatchImmediately();
                    return messageEvent.getReply();
                } catch (CompositeException e) {
                    messageEvent.handleDispatchFailure(e);
                    return createErrorReply(event,
                            "Problem dispatching event ("
                                    + e.getMessage()
                                    + "): "
                                    + event);
                }
            }
        } catch (InvalidMessageException e) {
            // Both missing-element cases (URI, Root, ID) end here with the exception text included
            // in ErrMsg.
            return createErrorReply(event,
                    "Got an invalid message ("
                            + e.getMessage()
                            + "): "
                            + event);
        }

        // Message.REPLY_TYPE marks a reply
        Message reply = new Message(Message.REPLY_TYPE, event.getExchangeID());
        // todo: if the client doesn't care about this message then we should
        // setFlowControl()
        return reply;
    }

    private MenuShowEvent createMenuShowEvent(Message event) throws InvalidMessageException {
        menuLogger.debug("entering IntegrationServiceImpl.createMenuShowEvent()");

        // if no menu is specified show the context menu
        String menuId = (String) event.elements().get("MenuId");
        // A MenuShow without MenuId asks for the context menu, which then needs a Root.
        if (menuId == null) {
            menuId = "ContextMenu";
        }

        String root = (String) event.elements().get("Root");
        if (root == null) {
            // Only the IntegrationMenu may omit Root; any other menu id without Root is rejected.
            if (!menuId.equals("IntegrationMenu")) {
                throw new InvalidMessageException(MISSING_ELEMENT_ERROR + "Root");
            }
        }
        menuLogger.debug("exiting IntegrationServiceImpl.createMenuShowEvent()");
        return new MenuShowEvent(context, menuId, root, getOperands(event));
    }

    private MenuInvokeEvent createMenuInvokeEvent(Message event, String source)
            throws InvalidMessageException {
        String id = (String) event.elements().get("ID");
        if (id == null) {
            throw new InvalidMessageException(MISSING_ELEMENT_ERROR + "ID");
        }

        String root = (String) event.elements().get("Root");
        if (root == null) {
            // if no root there better be a menu id that is null rooted
            boolean allowNullRoot = id.equals("show.about.dialog")
                    || id.equals("goto.help.online")
                    || id.equals("appmenu.invite")
                    || id.equals("static.show.version.graph")
                    || id.equals("static.status.control")
                    || id.equals("static.show.dashboard");

            // If the menu id fails these checks, throw an exception.
            if (!allowNullRoot) {
                throw new InvalidMessageException(MISSING_ELEMENT_ERROR + "Root");
            }
        }

        if (source == null) {
            // if MenuInvoke converted into URIEvents then this can go away.
            source = "context.menu";
        }

        return new MenuInvokeEvent(context, id, root, getOperands(event), source);
    }

    private String[] getOperands(Message event) {
        ArrayList operands =
                new ArrayList(EXPECTED_OPERAND_BOUND);
        String operand;
        int i = 1; //1 based!!!

        // Reads File1, File2, … and stops at the first missing key, so with File1, File2 and File4
        // present only two operands are returned.
        while ((operand = (String) event.elements().get("File" + i++)) != null) {
            operands.add(operand);
        }

        return operands.size() == 0 ?
                EMPTY_STRING_ARRAY :
                (String[]) operands.toArray(ZERO_LENGTH_STRING_ARRAY);
    }

    private Message createMenuShowReply(MenuShowEvent event, String exchangeID) {
        menuLogger.debug("entering IntegrationServiceImpl.createMenuShowReply()");

        Message reply = new Message(Message.REPLY_TYPE, exchangeID);
        int i = 1;

        // Menu elements are numbered Item1, Item2, … in iterator order, each as its serialized
        // string.
        for (Iterator iter = event.menuElementsIterator(); iter.hasNext();) {
            reply.elements().put("Item" + i++, ((MenuElement) iter.next()).serialize());
        }

        // FileName is added only when there is exactly one operand and a root, joining them into
        // an absolute path.
        if (event.getOperands().length == 1 && event.getOperandRoot() != null) {
            File file = new File(event.getOperandRoot(), event.getOperands()[0]);
            reply.elements().put("FileName", file.getAbsolutePath());
        }

        menuLogger.debug("exiting IntegrationServiceImpl.createMenuShowReply()");

        return reply;
    }

    private Message createErrorReply(Message request, String message) {
        logger.error(message);
        // todo: tell the user (ie: display a message)
        // todo: log is not enough -- telling the client is crucial too
        // Message.ERROR_TYPE marks an error
        Message reply = new Message(Message.ERROR_TYPE, request.getExchangeID());
        // Error replies carry the text under ErrMsg and reuse the request's exchange id so the
        // client can match them.
        reply.elements().put("ErrMsg", message);
        return reply;
    }

    @Override
    public void startupIntegrationServer() throws SystemFailureException {
        try {
            SystemPreferenceManager prefsManager =
                    (SystemPreferenceManager) context.getService(SystemPreferenceManager.class);
            // Read before the server is created so that clients registering through it get the
            // configured timeout.
            socketTimeout = prefsManager.getInt(SOCKET_TIMEOUT_PROPERTY, SOCKET_TIMEOUT_DEFAULT);
            server = new IntegrationServer(context, this);
            server.startUp();
        } catch (IOException e) {
            // An I/O failure while starting the server is reported as a system failure to the
            // caller.
            throw new SystemFailureException(e);
        }
    }

    @Override
    public void printDiagnostics(PrintStream out) {
        if (server == null) {
            out.println("IntegrationServer instance hasn't been created.");
        } else {
            out.println("AIS Diagnostics");
            out.println("------------------------------------------------------------------------");
            server.printDiagnostics(out);
            out.println();
        }
    }

    public Class getRegistrationKey() {
        return IntegrationService.class;
    }

    protected void doStart() {
        super.doStart();
        // The thread is started after the base start so queued messages are handled only once the
        // service has started.
        dispatchThread.start();
    }

    @Override
    protected void doPreStop() {
        try {
            if (dispatchThread != null) {
                // enqueue the shutdown message
                eventQueue.put(SHUTDOWN_EVENT);

                // Blocks until the dispatcher has drained the queue and returned from run.
                dispatchThread.join();

                assert !dispatchThread.isAlive();
                dispatchThread = null;
            }
        } catch (InterruptedException e) {
            // termination of this thread is more important than being
            // thorough, so just deal with the interrupt and warn user
            logger.warn("Integration service dispatch thread interrupted during preStop", e);
        } finally {
            // Runs whether or not the join was interrupted, so the server is shut down in both
            // cases.
            try {
                if (server != null) {
                    server.shutDown();
                    server = null;
                }
            } catch (IOException e) {
                logger.error("Exception occured while shutting down Integration Server", e);
            } finally {
                // In the innermost finally so the base stop step runs even if server shutdown
                // throws.
                super.doPreStop();
            }
        }
    }

    public Editor getEditor() {
        return editor;
    }

    public EmailClient getMailClient() {
        return emailClient;
    }

    public void setEmailClient(EmailClientImpl emailClient) {
        // Replaces the client returned by getMailClient; later EmailClientRegister messages set
        // their connection on this new instance.
        this.emailClient = emailClient;
    }

    @Override
    public void pushMenuToEditors(File file) throws AIException, IOException {

        try {
            // Returns once the request is queued; the menu is computed and pushed later on the
            // dispatch thread, and an interrupted enqueue drops the push after logging it.
            eventQueue.put(new MenuPushMessage(file));
        } catch (InterruptedException e) {
            logger.error("pushMenuToEditors interrupted while enqueueing event", e);
        }
    }

    private void pushMenuToEditorsInternal(File file) throws AIException, IOException {
        Verify.argument(file != null, "File cannot be null");

        MenuShowEvent event;

        String filename = file.getName();
        String fullPath = file.getCanonicalPath();
        String onlyPath;

        // pathLength is the length of the directory part including its trailing separator. For
        // "C:\foo.txt" it is 3, and the ':' at index 1 keeps "C:\"; for "/home/a/foo.txt" it is 8,
        // giving "/home/a" without the separator.
        int pathLength = fullPath.length() - filename.length();
        if (pathLength > 2 && fullPath.charAt(pathLength - 2) == ':') {
            onlyPath = fullPath.substring(0, pathLength);
        } else {
            onlyPath = fullPath.substring(0, pathLength - 1);
        }

        // The IntegrationMenu is the one menu createMenuShowEvent allows without a root, and here
        // the directory is supplied as root with the file name as its only operand.
        event = new MenuShowEvent(context, "IntegrationMenu", onlyPath, new String[] { filename });

        assert event != null;

        try {
            event.dispatchImmediately();
            // Built with a fresh exchange id, since no client request is being answered.
            Message msg = createMenuShowReply(event, Message.createNewExchangeId());

            if (msg != null) {
                // Sends the serialized items (and FileName) to the registered editors for this
                // file's canonical path.
                editor.updateMenuForFile(file.getCanonicalPath(), msg.elements());
            }
        } catch (CompositeException e) {
            // Dispatch failures are handled by the event itself and nothing is pushed.
            event.handleDispatchFailure(e);
        }

    }

    /**
     * Used to enqueue menu events.
     */
    private class MenuShowMessage implements IntegrationMessage {
        private final MenuShowEvent event;
        private final Connection connection;
        private final String exchangeID;

        MenuShowMessage(MenuShowEvent event, Connection connection, String exchangeID) {
            this.event = event;
            this.connection = connection;
            this.exchangeID = exchangeID;
        }

        @Override
        public void dispatch() {
            try {
                // Runs on the dispatch thread; the reply is sent with the request's exchange id,
                // which matches the null returned earlier by dispatch.
                event.dispatchImmediately();
                connection.sendReply(createMenuShowReply(event, exchangeID));
            } catch (IOException e) {
                // A failed send is only logged; the client gets no other reply for this exchange.
                logger.warn("Couldn't reply with requested menus: " + e.toString());
            } catch (CompositeException e) {
                event.handleDispatchFailure(e);
            }
        }
    }

    /**
     * Used to enqueue menu push requests
     */
    private class MenuPushMessage implements IntegrationMessage {

        private final File file;

        public MenuPushMessage(File file) {
            this.file = file;
        }

        @Override
        public void dispatch() throws AIException, IOException {
            // Kept on the dispatch thread so menu pushes and MenuShow replies are computed one at
            // a time, in queue order.
            pushMenuToEditorsInternal(file);
        }

    }

    /**
     * used for queueing the MenuShow/MenuPush requests that are processed on the dispatch thread.
     */
    private interface IntegrationMessage {
        /**
         * Checked exceptions from a message are caught by IntegrationDispatcher.run, so one
         * failing message does not stop the thread.
         */
        void dispatch() throws AIException, IOException;
    }

    /** runs as a separate thread that dispatches the queued integration messages */
    private class IntegrationDispatcher implements Runnable {

        // set to true when the shutdown message is encountered; events
        // still in the queue are dispatched before the thread ends
        private boolean shutdown = false;

        private LinkedQueue eventQueue;

        IntegrationDispatcher(LinkedQueue eventQueue) {
            this.eventQueue = eventQueue;
        }

        @Override
        public void run() {
            try {
                Object event;
                // Keeps taking messages until the shutdown marker has been seen and the queue is
                // empty; take blocks while the queue is empty.
                while (!shutdown || !eventQueue.isEmpty()) {
                    event = eventQueue.take();
                    if (event == SHUTDOWN_EVENT) {
                        // Setting the flag and continuing lets messages queued after the marker
                        // still be dispatched before the loop ends.
                        shutdown = true;
                        continue;
                    }

                    try {
                        IntegrationMessage msg = (IntegrationMessage) event;
                        // Every queued item other than the marker is expected to be an
                        // IntegrationMessage.
                        msg.dispatch();
                    } catch (Throwable t) {
                        // remember, we need to catch throwable, not exception
                        // because if we don't, the thread may come to an
                        // untimely end
                        logger.error(
                                "an exception occurred while dispatching PushMenuToEditors", t);
                    }
                }
                // Holds because the loop ends only once the queue is empty.
                assert eventQueue.isEmpty();
            } catch (InterruptedException e) {
                // if the thread is interrupted then termination is likely more
                // important than being thorough, so simply terminate thread
                logger.fatal("dispatch thread interrupted", e);
            }
        }
    }

}
