/*
 * Implements Editor by sending named commands to a connected editor through AIClient. Each
 * operation takes a fresh request from getNewRequest, puts the command under COMMAND together with
 * its parameters, and sends it. Yes/no queries go through sendBooleanRequest and read the reply
 * element named after the command itself. File properties flow both ways: getFileProperties copies
 * a reply into Properties, and setFileProperties filters and expands the caller's Properties
 * before sending them. Opening a file does not use the connection but asks Windows through Win32,
 * and replaceFile is not supported.
 */
package com.jalteza.infrastructure.integration.internal;

import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.os.windows.Win32Impl;
import com.jalteza.util.IoUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ConnectedEditor extends AIClient implements Editor {
	private static final Logger logger = Logger
			.getLogger(ConnectedEditor.class);

	// Commands
	private static final String COMMAND_BRING_TO_FRONT = "BringToFront";
	private static final String COMMAND_UPDATE_MENU = "UpdateMenuForFile";
	private static final String COMMAND_IS_FILE_OPEN = "IsFileOpen";
	private static final String COMMAND_IS_FILE_WRITEABLE = "IsFileWriteable";
	private static final String COMMAND_IS_FILE_MODIFIED = "IsFileModified";
	private static final String COMMAND_GET_FILE_PROPERTIES = "GetFileProperties";
	private static final String COMMAND_SET_FILE_PROPERTIES = "SetFileProperties";
	private static final String COMMAND_DOES_FILE_HAVE_FOCUS = "DoesFileHaveFocus";
	private static final String COMMAND_GET_FILE_WITH_FOCUS = "GetFileWithFocus";
	private static final String COMMAND_COMPARE_FILES = "CompareFiles";
	// Command parameters
	private static final String PARAM_FILENAME_1 = "FileName1";
	private static final String PARAM_AUTHOR_1_LONG = "Author1LongName";
	private static final String PARAM_AUTHOR_1_SHORT = "Author1ShortName";
	private static final String PARAM_FILENAME_2 = "FileName2";
	private static final String PARAM_AUTHOR_2_LONG = "Author2LongName";
	private static final String PARAM_AUTHOR_2_SHORT = "Author2ShortName";

	private static final String PARAM_WINDOW_HANDLE = "WindowHandle";
	private static final String PARAM_FILENAME = "FileName";
	private static final String PARAM_PATH = "Path";
	private static final String PARAM_FORCE = "Force";
	private static final String PARAM_PROMPT_SAVE_AS = "PromptSaveAs";
	private static final String PARAM_NOTIFY = "Notify";
	private static final String PARAM_NOTIFY_MESSAGE = "NotifyMessage";

	/**
	 * Shell verb that openFile passes to Win32.shellExecute.
	 */
	private static final String OPEN = "open";

	/**
	 * Stored in lower case and used as a regular expression that a file's whole lower-cased
	 * extension must match.
	 */
	private String supportedExtension;
	/**
	 * Created by the constructor and used only by openFile.
	 */
	private Win32 win32;

	public ConnectedEditor(Connection connection, String supportedExtension,
			long timeout) {
		super(connection, timeout);
		// A null supportedExtension makes this line throw NullPointerException, so the object is
		// never constructed.
		this.supportedExtension = supportedExtension.toLowerCase();
		this.win32 = new Win32Impl();
	}

	public boolean fileHasProperty(String fileName, String propertyName)
			throws AIException {
		Verify.argument(fileName != null, "'fileName' can't be null");
		Verify.argument(propertyName != null, "'propertyName' can't be null");
		// Tests only whether the key is present, so a key with an empty value still counts.
		// Properties.getProperty returns null for a value that is not a String, so such a key
		// counts as absent.
		Properties properties = getFileProperties(fileName);
		return properties.getProperty(propertyName) != null;
	}

	/**
	 * Return a Properties object with all the properties for the named file
	 * present in this document.
	 * 
	 * @return map of property name to value, as returned by the editor.
	 */
	public Properties getFileProperties(String fileName) throws AIException {
		Verify.argument(fileName != null, "'fileName' can't be null");
		if (logger.isDebugEnabled())
			logger.debug("getFileProperties " + fileName);

		Message request = getNewRequest();
		request.elements().put(AIClient.COMMAND,
				ConnectedEditor.COMMAND_GET_FILE_PROPERTIES);
		request.elements().put(ConnectedEditor.PARAM_PATH, fileName);

		// Errors, timeouts and lost connections reach the caller as AIException subtypes thrown by
		// AIClient.sendRequest.
		Message reply = sendRequest(request); // sends request

		Properties properties = new Properties();
		// Copies every element of the reply, so the result holds whatever keys the editor sent
		// back.
		properties.putAll(reply.elements());

		return properties;
	}

	public boolean canSetFileProperties(String fileName) {
		String extension = IoUtils.getFileExtension(new File(fileName))
				.toLowerCase();
		// String.matches requires the pattern to match the whole extension string, not just part
		// of it. For example, the pattern "doc" accepts an extension of exactly "doc" but not
		// "docx".
		return extension.matches(supportedExtension);
	}

	public String getSupportedExtension() {
		return this.supportedExtension;
	}

	/** Add the specified key value pairs as properties on the document */
	public void setFileProperties(String fileName, Properties properties,
			boolean force, boolean promptSaveAs) throws AIException {
		Verify.argument(fileName != null, "'fileName' can't be null");
		Verify.argument(properties != null, "'version' can't be null");

		// Unsupported extensions are refused before the caller's properties are touched or any
		// request is built.
		if (!canSetFileProperties(fileName))
			throw new UnsupportedOperationException(
					"can't set properties for file: " + fileName);

		if (logger.isDebugEnabled())
			logger.debug("setFileProperties " + fileName);

		// Remove the time stamp before expanding the properties to delete
		properties.remove("NextPage TimeStamp");
		// The removals here and below act on the caller's own Properties object, so the caller
		// sees them afterwards.
		EditorPropertyHelper.expandDeleteProperties(this, fileName, properties);
		// Remove properties that should never be set
		properties.remove("NextPage LastSavedBy");
		// Both of these removals come after the expansion, so neither key reaches the request,
		// whatever the expansion left in properties.
		properties.remove("chrome_save");

		Message request = getNewRequest();
		request.elements().put(AIClient.COMMAND,
				ConnectedEditor.COMMAND_SET_FILE_PROPERTIES);
		request.elements().put(ConnectedEditor.PARAM_PATH, fileName);
		// Copied after Command and Path, so a property with either key would replace them. Force
		// and PromptSaveAs are put afterwards and override same-named properties.
		request.elements().putAll(properties);
		if (force)
			request.elements().put(ConnectedEditor.PARAM_FORCE, AIClient.TRUE);
		// PromptSaveAs requires force. The check throws before sendRequest, so nothing is sent
		// when it fails.
		if (promptSaveAs) {
			// check preconditions - only set prompt if force also set
			Verify.argument(force, "force must be set to true if the promptSaveAs flag is set.");
			request.elements().put(ConnectedEditor.PARAM_PROMPT_SAVE_AS,AIClient.TRUE);
		}

		// The reply's contents are ignored; failure shows only as an exception from sendRequest.
		sendRequest(request); // sends request and waits for reply
	}

	public void openFile(String fileName) throws AIException, IOException {
		Verify.argument(fileName != null, "'fileName' can't be null");
		// Uses no editor connection, so isConnected has no effect on this method.
		win32.shellExecute(ConnectedEditor.OPEN, fileName, null);
	}

	/**
	 * return true if the given file name is currently open in the editor as a
	 * document.
	 */
	public boolean isFileOpen(String fileName) throws AIException {
		if (logger.isDebugEnabled())
			logger.debug("isFileOpen " + fileName);
		Message request = getNewRequest();
		request.elements().put(AIClient.COMMAND,
				ConnectedEditor.COMMAND_IS_FILE_OPEN);
		request.elements().put(ConnectedEditor.PARAM_PATH, fileName);
		// The editor answers in a reply element named IsFileOpen, which is the same string as the
		// command.
		return sendBooleanRequest(request, COMMAND_IS_FILE_OPEN);
	}

	/**
	 * return true if the given file name is currently writeable in the editor
	 * as a document.
	 */
	public boolean isFileWriteable(String fileName) throws AIException {
		File file = new File(fileName);
		// If the local file system reports the file as not writable, including when the file does
		// not exist, this returns false without asking the editor. Otherwise the editor decides.
		if (!file.canWrite()) return false;
		
		if (logger.isDebugEnabled())
			logger.debug("isFileWriteable " + fileName);

		Message request = getNewRequest();
		request.elements().put(AIClient.COMMAND,
				ConnectedEditor.COMMAND_IS_FILE_WRITEABLE);
		request.elements().put(ConnectedEditor.PARAM_PATH, fileName);

		return sendBooleanRequest(request, COMMAND_IS_FILE_WRITEABLE);
	}

	/** return true if the file name given has focus */
	public boolean doesFileHaveFocus(String fileName) throws AIException {
		if (logger.isDebugEnabled())
			logger.debug("doesFileHaveFocus " + fileName);
		Message request = getNewRequest();
		request.elements().put(AIClient.COMMAND,
				ConnectedEditor.COMMAND_DOES_FILE_HAVE_FOCUS);
		request.elements().put(ConnectedEditor.PARAM_PATH, fileName);
		return sendBooleanRequest(request,
				ConnectedEditor.COMMAND_DOES_FILE_HAVE_FOCUS);
	}

	/** Return FileName of the file with focus (or ''). */
	public String getFileWithFocus(String fileName) throws AIException {
		if (logger.isDebugEnabled())
			logger.debug("getFileWithFocus " + fileName);
		// fileName appears only in the debug log; the request carries no path.
		Message request = getNewRequest();
		request.elements().put(AIClient.COMMAND,
				ConnectedEditor.COMMAND_GET_FILE_WITH_FOCUS);

		Message reply = sendRequest(request);
		Map replyElements = reply.elements();
		// Returns null when the reply has no GetFileWithFocus element.
		return (String) replyElements
				.get(ConnectedEditor.COMMAND_GET_FILE_WITH_FOCUS);
	}

	/**
	 * Not supported by this editor.
	 */
	public void replaceFile(String fileName, InputStream newData)
			throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Sends the given menu items to the editor to update its menu for the
	 * specified file. Does nothing when not connected.
	 */
	public void updateMenuForFile(String fileName, Map menuItems)
			throws AIException {
		// Unlike the other commands, this one is skipped silently when the connection is missing
		// or not alive.
		if (isConnected()) {
			if (logger.isDebugEnabled())
				logger.debug("updateMenuForFile " + fileName);
			Message request = getNewRequest();
			// Menu items are copied first, so any entry named Command or FileName is overwritten
			// by the two puts that follow.
			request.elements().putAll(menuItems);
			request.elements().put(COMMAND,
					ConnectedEditor.COMMAND_UPDATE_MENU);
			request.elements().put(ConnectedEditor.PARAM_FILENAME, fileName);
			sendRequest(request); // will set NextPage menu enable/disable
									// accordingly for the given file
		}
	}

	/**
	 * Returns true if the named file is open and has been modified since it was
	 * opened or last saved.
	 */
	public boolean isFileModified(String fileName) throws AIException {
		Verify.argument(fileName != null, "fileName cannot be null");

		if (logger.isDebugEnabled())
			logger.debug("isFileModified " + fileName);
		Message request = getNewRequest();
		request.elements().put(AIClient.COMMAND,
				ConnectedEditor.COMMAND_IS_FILE_MODIFIED);
		request.elements().put(ConnectedEditor.PARAM_PATH, fileName);
		return sendBooleanRequest(request, COMMAND_IS_FILE_MODIFIED);
	}

	/**
	 * Compare two files. Pass in author information.
	 */
	public void compare(String fileName1, String author1LongName,
			String author1ShortName, String fileName2, String author2LongName,
			String author2ShortName, Properties properties) throws AIException {
		// Every file name, every author name and properties must be non-null. Each check throws
		// before a request is built.
		Verify.argument(fileName1 != null,
				"the first file operand cannot be null");
		Verify.argument(fileName2 != null,
				"the first file operand cannot be null");
		Verify.argument(author1LongName != null,
				"the first file operand cannot be null");
		Verify.argument(author2LongName != null,
				"the first file operand cannot be null");
		Verify.argument(author1ShortName != null,
				"the first file operand cannot be null");
		Verify.argument(author2ShortName != null,
				"the first file operand cannot be null");
		Verify.argument(properties != null, "properties cannot be null");

		Message request = getNewRequest();
		request.elements().put(AIClient.COMMAND,
				ConnectedEditor.COMMAND_COMPARE_FILES);
		request.elements().put(ConnectedEditor.PARAM_FILENAME_1, fileName1);
		request.elements().put(ConnectedEditor.PARAM_AUTHOR_1_LONG,
				author1LongName);
		request.elements().put(ConnectedEditor.PARAM_AUTHOR_1_SHORT,
				author1ShortName);
		request.elements().put(ConnectedEditor.PARAM_FILENAME_2, fileName2);
		request.elements().put(ConnectedEditor.PARAM_AUTHOR_2_LONG,
				author2LongName);
		request.elements().put(ConnectedEditor.PARAM_AUTHOR_2_SHORT,
				author2ShortName);
		// Added last, so a property that shares a key with Command or with any file or author
		// parameter replaces it.
		request.elements().putAll(properties);
        // Nothing is read from the reply; failure shows only as an exception from sendRequest.
        sendRequest(request);
	}
	
}
