package com.jalteza.infrastructure.integration.internal;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.integration.EmailMessageData;
import com.jalteza.infrastructure.integration.EmailNotFoundException;
import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.os.windows.Win32Impl;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Defines behaviors that need to be performed with an email client (currently only outlook).
 * Allows checking for the presence of an email, opening it and staging its attachments.
 *  
 */

public class EmailClientImpl extends AIClient implements EmailClient {

    /** Logger instance */
    private static final Logger logger = Logger.getLogger(EmailClientImpl.class.getName());

    private static final String COMMAND_EMAIL_EXISTS = "EmailExists";
    private static final String COMMAND_STAGE_EMAIL_ATTACHMENT = "StageAttachment";

    /**
     * Created with the object, so each client has its own Win32 for launching.
     */
    private Win32 win32 = new Win32Impl();

    public EmailClientImpl() {
        super();
    }

    public EmailClientImpl(Connection connection, long socketTimeout) {
        super(connection, socketTimeout);
    }

    /**
     * Asks the email client whether an email exists.
     * 
     * @param data
     * 
     * @return 0 if the email was found<br>
     *         1 if the email was not found<br>
     *         2 if unable to determine the presence of the email
     */
    public int emailExists(EmailMessageData data) {

        // preconditions
        Verify.argument(data != null, "'data' can't be null");
        Verify.argument(data.getURI() != null, "URI can't be null");
        Verify.argument(data.getFolderIdPath() != null, "folder ID path can't be null");
        Verify.argument(data.getFolderNamePath() != null, "folder name path can't be null");
        Verify.argument(data.getProfile() != null, "profile can't be null");

        // No request is sent when the client is not running.
        if (!isConnected()) {
            return EMAIL_EXISTS_UNKNOWN;
        }

        Message m = getNewRequest();

        m.elements().put("Command", COMMAND_EMAIL_EXISTS);
        m.elements().put("URI", data.getURI());
        m.elements().put("FolderIDPath", data.getFolderIdPath());
        m.elements().put("FolderNamePath", data.getFolderNamePath());
        m.elements().put("Profile", data.getProfile());

        try {

            Message r = sendRequest(m);
            // The reply carries the answer under the command name. Matching is case-insensitive.
            String result = (String) r.elements().get(COMMAND_EMAIL_EXISTS);

            if (result.equalsIgnoreCase("True")) {
                return EMAIL_EXISTS_YES;
            } else if (result.equalsIgnoreCase("Unknown")) {
                return EMAIL_EXISTS_UNKNOWN;
            } else {
                // Any value other than "True" or "Unknown" counts as not found.
                return EMAIL_EXISTS_NO;
            }

        } catch (AIException e) {

            // Request failures are reported as UNKNOWN rather than thrown.
            logger.warn("Email client is running, but couldn't determine if email exists: " + e.getMessage());
            return EMAIL_EXISTS_UNKNOWN;

        }
    }

    /**
     * Opens an email item in the email client.
     * 
     * @param data
     * 
     * @throws EmailNotFoundException
     * @throws ApplicationException
     */
    public void openEmail(EmailMessageData data) throws EmailNotFoundException, ApplicationException {

        // Only a definite NO stops the open. UNKNOWN still goes on and tries to open the URI.
        if (emailExists(data) == EMAIL_EXISTS_NO) {
            throw new EmailNotFoundException();
        }

        try {

            // Starts the mail client first when it is not connected, then opens the message by its
            // URI.
            if (!isConnected()) {
                win32.shellExecute("open", "outlook", null);
            }

            win32.shellExecute("open", data.getURI(), null);

        } catch (IOException e) {

            throw new ApplicationException("Couldn't open the email", e);

        }
    }

    public File stageEmailAttachment(EmailMessageData data) throws ApplicationException {

        // preconditions
        Verify.argument(data != null, "'data' can't be null");
        Verify.argument(data.getURI() != null, "URI can't be null");
        Verify.argument(data.getAttachmentFileName() != null, "Attachment filename can't be null");
        Verify.argument(data.getStagePath() != null, "Stage path can't be null");

        if (!isConnected()) {
            throw new ApplicationException("The email client is not running");
        }

        Message m = getNewRequest();

        m.elements().put("Command", COMMAND_STAGE_EMAIL_ATTACHMENT);
        m.elements().put("URI", data.getURI());
        m.elements().put("AttachmentFileName", data.getAttachmentFileName());
        m.elements().put("StagePath", data.getStagePath());

        try {

            // The reply content is not read. Success means no AIException was thrown.
            sendRequest(m);

            // If we get this far, the attachment was successfully staged
            File stagedFile = new File(data.getStagePath());

            return stagedFile;

        } catch (AIException e) {

            throw new ApplicationException("Unable to retrieve attachment from email", e);

        }
    }

    /**
     * Sends a footer response to nextSpace
     * 
     * @param msg Footer response.
     * 
     * @throws AIDisconnectedException
     */
    public void sendFooterReply(Message msg) throws AIDisconnectedException {

        // preconditions
        Verify.argument(msg != null, "'msg' can't be null");
        // Only replies are accepted, and they must carry the exchange ID of the request they
        // answer.
        Verify.argument(msg.getType() == Message.REPLY_TYPE, "'msg' must be a reply");
        Verify.argument(msg.getExchangeID() != null, "'msg' must have an exchange ID");

        sendReply(msg);

    }

}
