/*
 * Declares how callers check whether an email exists, open it, and stage one of its attachments to
 * a file.
 */
package com.jalteza.infrastructure.integration.internal;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.integration.EmailMessageData;
import com.jalteza.infrastructure.integration.EmailNotFoundException;

import java.io.File;

/**
 * Defines behavior needed to interface with an email client.
 *  
 */

public interface EmailClient {

    public static final int EMAIL_EXISTS_YES = 0;
    public static final int EMAIL_EXISTS_NO = 1;
    /**
     * EmailClientImpl returns this when the client is not connected or the request fails, and its
     * openEmail still tries to open the email on this result.
     */
    public static final int EMAIL_EXISTS_UNKNOWN = 2;

    public int emailExists(EmailMessageData emailMessageData) throws ApplicationException;

    public void openEmail(EmailMessageData emailMessageData) throws EmailNotFoundException, ApplicationException;

    public File stageEmailAttachment(EmailMessageData emailMessageData) throws ApplicationException;

}
