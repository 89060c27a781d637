/*
 * Contract of the integration service: starting its server, exposing the editor and the mail
 * client, pushing a menu to editors for an edited file, and printing diagnostics. The constants
 * are the element keys and event names carried in integration messages. Both message event classes
 * read an event's name from the EVENT_NAME_KEY element.
 */
package com.jalteza.infrastructure.integration;

import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.integration.internal.AIException;
import com.jalteza.infrastructure.integration.internal.Editor;
import com.jalteza.infrastructure.integration.internal.EmailClient;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public interface IntegrationService {
	public static final String EVENT_NAME_KEY     = "Event";
	public static final String EDITOR_EXTENSION_KEY = "EditorFor";

	public static final String ID_KEY             = "ID";
	public static final String MENUID_KEY			= "MenuId";
	public static final String ROOT_KEY           = "Root";
	/**
	 * These two are prefixes rather than complete element keys.
	 */
	public static final String OPERAND_KEY_PREFIX = "File";
	public static final String ITEM_KEY_PREFIX    = "Item";
	public static final String FILE_NAME_KEY      = "FileName";
	public static final String URI_KEY            = "URI";

	public static final String MENU_SHOW_EVENT             = "MenuShow";
	public static final String MENU_INVOKE_EVENT           = "MenuInvoke";
	public static final String EDITOR_REGISTER_EVENT       = "EditorRegister";
	public static final String EMAIL_CLIENT_REGISTER_EVENT = "EmailClientRegister";
	/**
	 * The value differs from the constant's name, so messages are matched against the value
	 * EmailFooterRequested.
	 */
	public static final String GENERATE_FOOTER_EVENT       = "EmailFooterRequested";
	public static final String PROCESS_URI_EVENT           = "ProcessURI";
	public static final String SHOW_DASHBOARD_EVENT        = "ShowDashboard";

	public void startupIntegrationServer() throws SystemFailureException;
	public Editor getEditor();
	public EmailClient getMailClient();

	public void pushMenuToEditors(File editedFile) throws AIException,IOException;
	
	/**
	 * Prints diagnostic data to the supplied stream.
	 * 
	 * @param out 
	 * 			the stream to print the data to
	 */
	public void printDiagnostics(PrintStream out);
}
