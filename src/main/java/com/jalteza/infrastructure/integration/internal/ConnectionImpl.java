package com.jalteza.infrastructure.integration.internal;

import com.jalteza.util.Verify;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementation of the internal connection interface.
 * 
 */
public class ConnectionImpl implements Connection {

  /** Max time to wait for reply during close operation. */
  private static final long CLOSE_TIMEOUT = 2000;

  /** Milliseconds by which to reduce timeouts when checking/updating elapsed times for pending requests.
   *  Adjusting timeout values down compensates for the reality that a call to wait() will usually take
   *  slightly longer than the number of milliseconds actually passed in to the timeout parameter.
   */
  private static final long TIMEOUT_TOLERANCE = 100;

  /** Name to use for the reader thread. */
  private static final String READER_THREAD_NAME = "ICE: AIS-Reader";

  /** The registration string passed by AIS client uniquely identifies the client type. */
  private String registration;

  /** Logger instance. */
  private static final Logger logger = Logger.getLogger(ConnectionImpl.class);

  /** The socket connecting to the AIS client. */
  private final SocketChannel socket;

  /** The potentially wrapped socket channel. */
  private final ByteChannel socketChannel;

  /** Stream reader for socketChannel. */
  private final BufferedReader input;

  /** Output stream for socketChannel. */
  private final OutputStream output;

  /** Exchange IDs of pending requests. */
  private final List waitingRequests = new ArrayList(10);

  /** Keys are exchange IDs. Values are reply messages. */
  private final Map replies = new HashMap(10);

  /** Sink for incoming request messages. */
  private final MessageDispatcher eventDispatcher;

  /** Separate reader thread, responsible for reading socketChannel */
  private Thread readerThread;

  /** Reads messages from AIS client. */
  private MessageReader messageReader = new MessageReader();

  /** The protocol instance, shared among all connections. */
  private static final Protocol protocol = new Protocol();

  /** To avoid trying to close connection twice. */
  private boolean isClosed;

  /**
   * You must call <code>setRegsitration</code> prior to interacting with the new object.
   * Upon return from this constructor, the reader thread has been created and started.
   *
   * @param socket The underlying socket for this connection. Must not be null.
   * @param eventDispatcher The sink for request messages from the AIS client. Must not be null.
   *
   * @throws java.io.IOException If socket stream(s) can't be obtained or the connect
   * reply can't be written.
   *
   *
   * @see com.jalteza.infrastructure.integration.internal.MessageDispatcher
   */
  public ConnectionImpl(SocketChannel socket,
                        MessageDispatcher eventDispatcher) throws IOException {

    Verify.argument(socket != null, "'socket' can't be null");
    Verify.argument(eventDispatcher != null, "'eventDispatcher' can't be null");

    this.socket = socket;
    // The streams below are built on this plain ByteChannel wrapper, not on the SocketChannel
    // itself, so Channels sees an ordinary byte channel rather than a socket channel. Closing the
    // wrapper still closes the socket, because close() is forwarded.
    this.socketChannel = wrapChannel(socket);
    // Incoming bytes are decoded as UTF-8 text. Outgoing bytes go out raw, and Protocol decides
    // their encoding.
    this.input = new BufferedReader(new InputStreamReader(Channels.newInputStream(socketChannel), "UTF-8"));
    this.output = Channels.newOutputStream(socketChannel);
    this.eventDispatcher = eventDispatcher;

    // Send the connect reply.
    Message connectReply = this.protocol.getConnectReply();
    // The connect reply must be the first thing written. That is why it goes out before the reader
    // thread starts and can write responses of its own. isAlive() is already true here, because
    // MessageReader starts out alive.
    sendReply(connectReply);

    // Create and start reader thread.
    this.readerThread = new Thread(messageReader, READER_THREAD_NAME);
    // A daemon thread stuck in a blocking socket read won't keep the JVM running.
    readerThread.setDaemon(true);
    readerThread.start();
  }

  /**
   * Returns a ByteChannel wrapped around the specified one, delegating all
   * calls to it.
   */
  private static ByteChannel wrapChannel(final ByteChannel channel) {

    // Every call is forwarded unchanged, so the wrapper adds no buffering and no state.
    ByteChannel anonChannel =
    new ByteChannel() {

      public boolean isOpen() {
        return channel.isOpen();
      }

      public void close() throws IOException {
        channel.close();
      }

      public int write(ByteBuffer src) throws IOException {
        return channel.write(src);
      }

      public int read(ByteBuffer dst) throws IOException {
        return channel.read(dst);
      }
    };

    return anonChannel;
  }

  /**
   * Sends the specified request to the client and waits for the corresponding reply to return.
   * This method actually blocks (by a call to <code>wait()</code>) for the calling thread.
   * It is possible that more than one thread is blocked by a call to <code>wait()</code> concurrently.
   *
   * @param request The request to be sent. See <code>Connection</code> class comment on
   *        valid parameter ranges.
   * @param timeoutMs The max time to wait for the reply to return. If <code>null</code> is
   *        returned, the request timed out. See <code>Connection</code> class comment on
   *        valid parameter ranges.
   *
   * @return A reply message to the <code>request</code> parameter. This may be an error
   *         message (type 3). Will return <code>null</code> if the request timed out.
   *
   * @throws java.io.IOException Error writing to client socket.
   *
   */
  public Message sendRequest(Message request, long timeoutMs) throws IOException {

    Verify.argument(request != null, "'request' can't be null");

    if (!isAlive()) {

      throw new IOException("Connection is not alive");
    }

    logMessageTransmission(false, request);

    Message reply = null;

    // The replies lock is held from before the write until wait() releases it. This keeps the
    // reader thread out of storeReplyMessage until this exchange ID is in waitingRequests. Without
    // it, a fast reply would arrive unregistered and be dropped. It also means only one
    // sendRequest writes at a time.
    synchronized (replies) {

      // Taken before the write, so the timeout covers the write time as well.
      long start = System.currentTimeMillis();

      // Write request to socket.
      protocol.writeMessage(request, output);

      // Wait for reply message.
      waitForReply(request.getExchangeID(), start, timeoutMs);

      // The reply is removed so the map only holds replies that are still unclaimed. A null here
      // covers both a timeout and a dead connection.
      reply = (Message) replies.remove(request.getExchangeID());

      if (reply == null) {

        logRequestPhase("Timed out (max was " + timeoutMs + " ms)", request.getExchangeID(), start);
      }
      else {

        logRequestPhase("Complete", request.getExchangeID(), start);
      }
    }

    return reply;
  }

  /**
   * Calling thread waits for a reply to the request identified by <code>exchangeID</code> to show up.
   * This method is called by <code>sendRequest</code> after the request has been written to the client.
   * The monitor for the <code>replies</code> object must be held by the calling
   * thread.
   *
   * @param exchangeID exchange ID of the request message. Must not be null.
   * @param start The time (as returned by a call to <code>System.currentTimeMillis</code>) of the
   *        exchange. Must be greater than 0.
   * @param timeoutMs The max time to wait for the reply to return. Expected to be greater then 0.
   *
   */
  private void waitForReply(String exchangeID, long start, long timeoutMs) {

    assert exchangeID != null;
    assert Thread.holdsLock(replies);
    assert !Thread.currentThread().getName().equals(READER_THREAD_NAME) :
          "Waiting for reply in reader thread. That's bad since it can't be reading from the socket if it's waiting here.";

    /*
     Register the request as waiting for a reply, then wait until the reply has come in.
     The lock on the <code>replies</code> Map must be held by the calling thread for
     the wait/notify mechanism to work.
     */
    try {

      // Registration must happen before the first wait(). storeReplyMessage discards replies whose
      // ID is not listed.
      waitingRequests.add(exchangeID);

      do {

        // Each wait uses only what is left of timeoutMs, and timedOut() still ends the loop.
        // A timeoutMs of 0 waits until notified. A negative value makes wait() throw
        // IllegalArgumentException.
        long waitMs = timeoutMs > 0 ? Math.max(1, timeoutMs - (System.currentTimeMillis() - start)) : timeoutMs;
        replies.wait(waitMs);

        // If we have it, then stop waiting. If reply not there, log and check for timeout.
        if (!replies.containsKey(exchangeID)) {

          logRequestPhase("Reply notify or timeout; my reply's not there; current list: " + replies, exchangeID, start);

          // The notification may have been meant for another waiting thread whose
          // reply is now in the map; pass it on so that thread gets woken up.
          if (!replies.isEmpty()) {

            replies.notifyAll();
          }

          // Spurious wakeups and notifications meant for other requests loop back here. Only the
          // elapsed time ends the wait.
          if (timedOut(start, timeoutMs)) {

            break;
          }

          // If the client has disconnected, no replies are coming.
          if (!isAlive()) {

            break;
          }
        }

      } while (!replies.containsKey(exchangeID));
    }
    catch (InterruptedException e) {

      // Should never be thrown.
      assert false : "Unexpected thread interruption.";
    }
    finally {

      // Removing the ID even on timeout makes any late reply for it get discarded, so it never
      // lingers in replies.
      waitingRequests.remove(exchangeID);
    }
  }

  private boolean timedOut(long start, long timeoutMs) {

    // Example: with timeoutMs 2000 and tolerance 100, this is true once 1900 ms have passed. A
    // wakeup at 1950 ms therefore ends the wait instead of starting another full 2000 ms wait.
    return System.currentTimeMillis() - start + TIMEOUT_TOLERANCE >= timeoutMs;
  }

  /**
   * Sends a response to the AIS client.
   *
   * @param reply The response to be sent. See {@link Connection}
   *        class comment on valid parameter ranges.
   *
   * @throws java.io.IOException If an error occurs writing to the socket.
   *
   * @see Connection
   */
  public final void sendReply(Message reply) throws IOException {

    Verify.argument(reply != null, "'reply' can't be null");

    if (!isAlive()) {

      throw new IOException("Connection is not alive");
    }

    logMessageTransmission(false, reply);

    protocol.writeMessage(reply, output);
  }

  /**
   * Attemps to send a disconnect request to the client and waits up to 2000 ms for a reply.
   * On exit, the socket is closed, independently of the reply.
   *
   * @throws java.io.IOException If the connection was already closed or closing the streams fails.
   */
  public void close() throws IOException {

    if (isClosed) {

      throw new IOException("Connection already closed.");
    }

    // The flag is set before anything can fail, so a second close() throws even if this one fails
    // partway.
    isClosed = true;

    if (logger.isDebugEnabled()) {

      logger.debug("Closing connection with client; isAlive = " + isAlive());
    }

    if (isAlive()) {

      // Ask the client to disconnect.
      try {

        // The outcome is ignored. A null reply after CLOSE_TIMEOUT still lets the close continue.
        sendRequest(this.protocol.getDisconnectRequest(), CLOSE_TIMEOUT);
      }
      catch (IOException e) {

        // Client may have already closed the socket. Debug log and ignore.
        logger.debug("Exception closing connection. Connection already closed?", e);
      }
    }

    // The reader thread blocks inside SocketChannel.read. Interrupting a thread blocked on an
    // interruptible channel closes that channel, which ends run() with an IOException.
    readerThread.interrupt();
    input.close();
    output.close();
    // Closing an already closed channel has no effect, so this is harmless if the reader thread
    // closed it first.
    socketChannel.close();
  }

  /**
   * Indicates whether the connection to the AIS client is alive.
   */
  public boolean isAlive() {
    // Liveness is just the reader thread's flag. It is true from construction and false once its
    // loop ends.
    return messageReader.isAlive();
  }

  /**
   * Prints diagnostic information about this connection.
   */
  public void printDiagnostics(PrintStream out) {

    String bufferSize = null;

    try {

      // getReceiveBufferSize throws if the socket is already closed, so the diagnostics print the
      // error instead.
      bufferSize = Integer.toString(socket.socket().getReceiveBufferSize()) + " bytes";
    }
    catch (SocketException e) {

      bufferSize = "Unknown - " + e.getMessage();
    }

    // Print the header.
    out.println("Connection socket " + this.socket.socket().getRemoteSocketAddress());
    out.println("  registration : " + getRegistration());
    out.println("  is alive     : " + isAlive());
    out.println("  is connected : " + socket.socket().isConnected());
    out.println("  is open      : " + !socket.socket().isClosed());
    out.println("  is bound     : " + socket.socket().isBound());
    out.println("  buffer       : " + bufferSize);

    // Send an AYT and print the reply.
    out.print("  ayt          : ");
    // This ID is unique unless the same thread sends two AYT requests within the same millisecond.
    String exchangeID = Thread.currentThread().getName() + System.currentTimeMillis();
    // REQUEST_TYPE is what dispatchMessage treats as a request. Anything else is taken as a reply.
    Message aytRequest =  new Message(Message.REQUEST_TYPE, exchangeID);
    aytRequest.elements().put("Command", "AYT");

    try {

      int timeout = 5000;
      // The calling thread can block here for up to five seconds.
      Message aytReply = sendRequest(aytRequest, timeout) ;

      if (aytReply == null) {

        out.println("Timed out (" + timeout + " ms)");
      }
      else if (aytReply.getType() == Message.ERROR_TYPE) {

        out.println("Error - " + aytReply.elements().get("ErrMsg"));
      }
      else {

        out.println(aytReply.elements().get("Status"));
      }
    }
    catch (IOException e) {

      out.println("Exception - " + e.getMessage());
    }
  }

  // need a way of setting the registration string for client identification purposes.
  public void setRegsitration(String registrationString) {

    this.registration = registrationString;
  }

  public String getRegistration() {
    return registration != null ? registration : "Unregistered client";
  }

  /**
   * Generates a uniform string for request phase log messages.
   */
  private void logRequestPhase(String msg, String exchangeID, long start) {

    if (logger.isDebugEnabled()) {

      StringBuffer logMsg = new StringBuffer();
      logMsg.append("Exchange [");
      logMsg.append(exchangeID);
      logMsg.append("] (");
      logMsg.append(System.currentTimeMillis() - start);
      logMsg.append(" ms) ");
      logMsg.append(msg);

      logger.debug(logMsg.toString());
    }
  }

  /**
   * Logs (DEBUG) a message transmission to/from the AIS client.
   * 
   * @param inbound Indicates whether the message is inbound or
   *        outbound. Set to <code>true</code> for messages read
   *        from the AIS client and <code>false</code> for messages
   *        written to the client (this calling convention is used
   *        so as to print (->|<-) in the expected direction).
   * @param message The message being transmitted.
   */
  private void logMessageTransmission(boolean inbound, Message message) {

    if (logger.isDebugEnabled()) {

      StringBuffer logMsg = new StringBuffer();

      logMsg.append("(AIS");
      logMsg.append(inbound ? "<-" : "->");
      logMsg.append(getRegistration());
      logMsg.append(inbound ? ") Received " : ") Sending ");
      logMsg.append(message);

      logger.debug(logMsg.toString());
    }
  }

  /**
   * Runs in a separate reader thread. Reads incoming messages from AIS client
   * and takes action accordingly. Messages can either be requests or replies.
   * Requests are handed to the dispatcher and any response it returns is written
   * to the client; this thread won't read any further messages until the dispatcher
   * gives control back. Replies are stored and waiting threads get notified.
   */
  private class MessageReader implements Runnable {

    /** Set to false once the connection is closed or broken. */
    private volatile boolean isAlive = true;

    public boolean isAlive() {

      return isAlive;
    }

    /**
     * Listens for messages from client until the connection is closed.
     */
    public void run() {

      try {

        readMessages();

        // This is reached after a disconnect or a null message, and the flag is already false. The
        // waiters were notified at the end of readMessages.
        isAlive = false;
        input.close();
        output.close();
        socketChannel.close();
      }
      catch (IOException e) { // Error reading, writing or closing the socketChannel.

        // On this path readMessages never reaches its notifyAll, so the waiters are notified here.
        isAlive = false;
        logger.debug("Exception while reading replies. Unexpected socketChannel closure? " + e.getMessage());
        synchronized (replies) {
          replies.notifyAll();
        }
        try {
          socketChannel.close();
          input.close();
          output.close();
        }
        catch (IOException closeError) {
          logger.debug("Exception closing socketChannel: " + closeError.getMessage());
        }
      }
    }

    /**
     * Reads messages from the client and handles them as appropriate.
     *
     * @throws java.io.IOException On various errors writing to socketChannel.
     */
    private void readMessages() throws IOException {

      do {

        // Deserialize the message and handle it if we have one.
        try {

          // Read a message from the socket.
          Message msg = protocol.readMessage(input);

          // Act on the message we read, and break out of loop if dispatcher wants to.
          this.isAlive = dispatchMessage(msg);
        }
        catch (ProtocolException e) {

          logger.warn("Received message not conforming to protocol: " + e.getMessage());
          // A malformed message is answered with a protocol error, and reading continues. It does
          // not end the connection.
          protocol.writeProtocolError(e, output);
        }

      } while (isAlive);

      // Connection is closed or broken. Notify waiting request that they're dead in the water.
      synchronized (replies) {

        logger.info("Client connection closed, timing out all pending requests to it.");
        assert !isAlive;
        // This wakes every waiting request so it sees isAlive() false and stops waiting, instead
        // of sitting out its full timeout.
        replies.notifyAll();
      }
    }

    /**
     * Dispatches a message read from the AIS client. Returns immediately after answering a disconnect request.
     *
     * @param msg The message. Can be <code>null</code>, in which case the method simply returns <code>false</code>.
     *
     * @return A boolean flag specifyig whether processing should continue with the next message.
     *         Clients must break out of the message loop upon getting a <code>false</code> return.
     *
     * @throws java.io.IOException If writing a response to the client fails.
     */
    private boolean dispatchMessage(Message msg) throws IOException {

      // A null message, as returned by the protocol reader, stops the loop and marks the
      // connection dead.
      if (msg == null) {

        return false; // Stop reading messages.
      }

      if (msg.getType() == Message.REQUEST_TYPE) {

        logMessageTransmission(true, msg);

        // Answer a disconnect request and stop reading.
        if (msg.equals(protocol.getDisconnectRequest())) {

          logger.debug("Client requested disconnect: " + getRegistration());
          protocol.writeMessage(protocol.getDisconnectReply(), output);
          return false;
        }

        // Dispatch the request and write response (if any) to the client.
        Message response = eventDispatcher.dispatch(msg, ConnectionImpl.this);

        if (response != null) {

          logMessageTransmission(false, response);
          protocol.writeMessage(response, output);
        }
      }
      else { // this is a reply; store it and notify waiting requests.

        logMessageTransmission(true, msg);

        storeReplyMessage(msg);
      }

      return true;  // Continue reading messages.
    }

    private void storeReplyMessage(Message reply) {

      assert(reply.getType() == Message.REPLY_TYPE || reply.getType() == Message.ERROR_TYPE):
            "Expected a RPY or ERR message. Message: " + reply.toString();

      synchronized (replies) {

        // Replies nobody is waiting for are dropped. This covers unknown IDs and requests that
        // already timed out.
        if (waitingRequests.contains(reply.getExchangeID())) {

          assert !replies.containsKey(reply.getExchangeID());
          if (replies.containsKey(reply.getExchangeID())) {

            logger.error("Replies map already contains key: " + reply.getExchangeID());
          }
          // A duplicate reply is logged above and then replaces the earlier one.
          replies.put(reply.getExchangeID(), reply);
          replies.notifyAll();
        }
      }
    }
  }

}// ConnectionImpl
