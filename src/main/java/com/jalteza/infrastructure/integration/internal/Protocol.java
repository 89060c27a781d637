package com.jalteza.infrastructure.integration.internal;

import com.jalteza.util.Verify;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* Reads and writes protocol messages: a "TYPE [exchangeID]" header line, "name:value" element lines
* and an "END" trailer line. Element values are escaped with (~).
*/
public class Protocol
{
	public static final String ERR_CAT = "ErrCat";
	public static final String ERR_NUM = "ErrNum";
	public static final String ERR_MSG = "ErrMsg";

	private static final String REQ_TYPE = "REQ";
	private static final String RPY_TYPE = "RPY";
	private static final String ERR_TYPE = "ERR";
	private static final String CRLF = "\r\n";
	private static final String DISCONNECT_NAME = "AIP";
	private static final String DISCONNECT_VALUE = "Close";
	private static final String CONNECT_EXCHANGE_ID = "Connect";
	private static final String DISCONNECT_EXCHANGE_ID = "Disconnect";
	private static final String CLIENT_ERROR = "1";
	/**
	 * Capture-group indexes into the patterns below. The header uses groups 1 and 5, and elements
	 * use 3, 4 and 5. Adding or removing parentheses in either pattern shifts these numbers.
	 */
	private static final int MESSAGE_TYPE = 1;
	private static final int EXCHANGE_ID = 5;
	private static final int TRAILER = 5;
	private static final int ELEMENT_NAME = 3;
	private static final int ELEMENT_VALUE = 4;
	private static final char ESCAPE_CHAR = '~';
	/**
	 * Type codes match messageTypeFromString: REQUEST_TYPE is REQ, REPLY_TYPE is RPY and
	 * ERROR_TYPE is ERR. These shared instances are returned as-is by the getters, so changing
	 * their elements changes every later use.
	 */
	private static final Message CONNECT_REPLY = new Message(Message.REPLY_TYPE, CONNECT_EXCHANGE_ID);
	private static final Message DISCONNECT_REPLY = new Message(Message.REPLY_TYPE, DISCONNECT_EXCHANGE_ID);
	private static final Message DISCONNECT_REQUEST = new Message(Message.REQUEST_TYPE, DISCONNECT_EXCHANGE_ID);
	private static Pattern headerPattern;
	private static Pattern payloadPattern;

	static
	{
		// validateMessage rejects a request with no elements, so the disconnect request needs at
		// least this one.
		DISCONNECT_REQUEST.elements().put(DISCONNECT_NAME, DISCONNECT_VALUE);
		
		// matches() must cover the whole line, so the ID runs to the final ']'. For example, "REQ
		// [a]b]" gives ID "a]b".
		headerPattern = Pattern.compile("((REQ)|(RPY)|(ERR)) \\[(.+?)\\]");
		// The name stops at the first colon and the value may contain colons: "k:a:b" gives name
		// "k" and value "a:b". Each side needs at least one character, so "k:" and an empty line
		// fail to match.
		payloadPattern = Pattern.compile("(((.+?):(.+))|(END))");
	}

	/**
	 * Reads a message from a BufferedReader.  If the stream has no content, then null is returned.
	 * Otherwise a <code>Message</code> instance is returned that represents the message. This method is blocking.
	 * It will block until the entire header and payload of the message has been received.
	 * @param reader The source for the message data.
	 * @return The parsed message.
	 * @throws ProtocolException Thrown if the data stream contains an invalid message.
	 * @throws IOException Thrown if a problem is encountered reading the input stream.
	 * @throws RuntimeException Thrown if 'reader' is null.
	 */
	public Message readMessage(BufferedReader reader)
		throws	ProtocolException,
				IOException
	{
		Verify.argument(reader != null, "'reader' can't be null");

		// Null only when the stream ends before any header line, so a clean close is not an error.
		Message message = readHeader(reader);

		if (message != null)
			readElements(reader, message);

		return (message);
	}

	//Escapes (\r)(\n) and (~) with (~)'ing.
	private String escape(String s)
	{
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < s.length(); i++)
		{
			switch (s.charAt(i))
			{
				case '\r':
					buffer.append(ESCAPE_CHAR);
					buffer.append('r');
					break;
				case '\n':
					buffer.append(ESCAPE_CHAR);
					buffer.append('n');
					break;
				case ESCAPE_CHAR:
					buffer.append(ESCAPE_CHAR);
					buffer.append(ESCAPE_CHAR);
					break;
				default:
					buffer.append(s.charAt(i));
			}
		}

		return (buffer.toString());
	}

	//Unescapes (~r), (~n), (~~).  Throws an exception if any other (~) sequences are encountered.
	private String unescape(String s)
			throws ProtocolException
	{
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) == ESCAPE_CHAR)
			{
				++i;

				// A lone '~' at the end of a value is rejected, as is any '~' followed by a
				// character other than r, n or '~'.
				if (i >= s.length())
					throw new ProtocolException("Invalid escape sequence");

				switch (s.charAt(i))
				{
					case 'r':
						buffer.append('\r');
						break;
					case 'n':
						buffer.append('\n');
						break;
					case ESCAPE_CHAR:
						buffer.append(ESCAPE_CHAR);
						break;
					default:
						throw new ProtocolException("Invalid escape sequence");
				}
			}
			else
			{
				buffer.append(s.charAt(i));
			}
		}

		return (buffer.toString());
	}

	private Message readHeader(BufferedReader reader)
			throws	IOException,
					ProtocolException
	{
		assert reader != null;

		String s = reader.readLine();

		if (s == null)
			return (null);

		Matcher matcher = headerPattern.matcher(s);

		if (matcher.matches() == false)
			throw new ProtocolException("Invalid message header: " + s);

		String messageTypeStr = matcher.group(MESSAGE_TYPE);
		String id = matcher.group(EXCHANGE_ID);

		if ((messageTypeStr == null) || (id == null))
			throw new ProtocolException("Invalid message header. Missing message type or exchange ID.", id);

		return (new Message(messageTypeFromString(messageTypeStr), id));
	}

	private void readElements(BufferedReader reader, Message message)
			throws	IOException,
					ProtocolException
	{
		assert reader != null;
		assert message != null;

		boolean endFound = false;
		String s;
		Matcher matcher = payloadPattern.matcher("");

		// endFound is tested before readLine, so nothing after END is consumed. The next message's
		// header stays in the reader.
		while ((endFound == false) && ((s = reader.readLine()) != null))
		{
			matcher.reset(s);

			if (matcher.matches() == false)
				throw new ProtocolException("Invalid element: " + s, message.getExchangeID());

			if (matcher.group(TRAILER) != null)
			{
				endFound = true;
			}
			else
			{
				String elementLabel = matcher.group(ELEMENT_NAME);
				String elementValue = matcher.group(ELEMENT_VALUE);

				if ((elementLabel == null) || (elementValue == null))
					throw new ProtocolException("Invalid element: " + s, message.getExchangeID());

				message.elements().put(elementLabel, unescape(elementValue));
			}
		}

		// Reached when the stream ends before END. Elements already read are discarded with the
		// exception.
		if (endFound == false)
			throw new ProtocolException("Invalid message (trailer not found).", message.getExchangeID());
	}

	/**
	 * Writes the specified message to the stream in protocol format.
	 * @param message The message to write to the stream.
	 * @param output The stream for the message.
	 * @throws IllegalArgumentException Thrown if any of the arguments are null or if the message
	 * contains invalid characters (CR or LF).
	 * @throws IOException Thrown if there is a problem encountered writting the stream.
	 */
	public void writeMessage(Message message, OutputStream output)
			throws IOException
	{
		Verify.argument(output != null, "'output' can't be null.");

		validateMessage(message);
		
		// The stream is not closed here, so the connection stays usable for later messages.
		// PrintWriter never throws IOException itself.
		PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(output, "UTF-8")));
		boolean hasError;

		try
		{
			writeHeader(message, writer);
			writeElements(message, writer);
			writeTrailer(writer);
		}
		finally
		{
			// checkError flushes the buffered text and reports any swallowed write failure.
			// Without it, nothing may reach the stream at all. It runs in finally so the flush
			// also happens when a write step throws.
			hasError = writer.checkError();
		}

		if (hasError == true)
			throw new IOException("Error in protocol PrintWriter");
	}

	private void validateMessage(Message message)
	{
		Verify.argument(message != null, "'message' can't be null.");

		// Only replies may be empty; the connect and disconnect replies have no elements.
		Verify.argument(
			(	(message.getType() == Message.REPLY_TYPE) ||
				(message.elements().size() > 0)),
			"This type of message can't be empty.");

		//Make sure that the CR LF characters aren't in the exchange ID or element names.
		if ((message.getExchangeID().indexOf('\n') != -1) ||
			(message.getExchangeID().indexOf('\r') != -1))
			throw new IllegalArgumentException("Exchange ID can't have CR LF");

		// Names and the exchange ID are written unescaped, so they alone must be free of CR and
		// LF. Values are escaped later.
		for (Iterator iter = message.elements().keySet().iterator(); iter.hasNext();)
		{
			String label = (String)iter.next();

			if ((label.indexOf('\n') != -1) ||
				(label.indexOf('\r') != -1))
				throw new IllegalArgumentException("Element name can't have CR LF");
		}
	}

	private void writeHeader(Message message, PrintWriter writer)
	{
		assert message != null;
		assert writer != null;

		writer.print(messageTypeToString(message.getType()));
		writer.print(" [");
		writer.print(message.getExchangeID());
		writer.print(']');
		writer.print(CRLF);
	}

	private void writeElements(Message message, PrintWriter writer)
	{
		assert message != null;
		assert writer != null;

		for (Iterator iter = message.elements().keySet().iterator(); iter.hasNext();)
		{
			String label = (String)iter.next();

			writer.print(label);
			writer.print(':');
			writer.print(escape((String)message.elements().get(label)));
			writer.print(CRLF);
		}
	}

	private void writeTrailer(PrintWriter writer)
	{
		assert writer != null;

		writer.print("END");
		writer.print(CRLF);
	}

	private int messageTypeFromString(String messageTypeStr)
			throws ProtocolException
	{
		assert messageTypeStr != null;

		if (messageTypeStr.equals(REQ_TYPE))
			return (Message.REQUEST_TYPE);

		if (messageTypeStr.equals(RPY_TYPE))
			return (Message.REPLY_TYPE);

		if (messageTypeStr.equals(ERR_TYPE))
			return (Message.ERROR_TYPE);

		throw new ProtocolException("Unrecognized message type '" + messageTypeStr + "'.");
	}

	private String messageTypeToString(int messageType)
	{
		if (messageType == Message.REQUEST_TYPE)
			return (REQ_TYPE);
		
		if (messageType == Message.REPLY_TYPE)
			return (RPY_TYPE);

		// With assertions off, any type other than REQUEST_TYPE or REPLY_TYPE is written as ERR.
		assert messageType == Message.ERROR_TYPE;

		return (ERR_TYPE);
	}

	public Message getConnectReply()
	{
		return (CONNECT_REPLY);
	}

	public Message getDisconnectRequest()
	{
		return (DISCONNECT_REQUEST);
	}

	public Message getDisconnectReply()
	{
		return (DISCONNECT_REPLY);
	}

	public void writeProtocolError(ProtocolException exception, OutputStream output)
			throws IOException
	{
		// A ProtocolException may carry no exchange ID, for example after an unrecognized message
		// type.
		String exchangeID = exception.getExchangeID() != null ? exception.getExchangeID() : "(Unknown exchange ID)";
		Message errMsg = new Message(Message.ERROR_TYPE, exchangeID);
    
		errMsg.elements().put(ERR_CAT, CLIENT_ERROR);
		errMsg.elements().put(ERR_NUM, "0");
		errMsg.elements().put(ERR_MSG, exception.getMessage());

		writeMessage(errMsg, output);
	}
}
