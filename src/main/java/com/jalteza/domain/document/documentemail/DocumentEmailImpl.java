/*
 * Wraps one email's property map in an EmailMessageData and answers every accessor from it.
 * Existence checks, opening and attachment staging go to the EmailClient handed in by the store. A
 * null client is allowed at construction: exists then reports EXISTS_UNKNOWN, while open and
 * stageEmailAttachment require a client.
 */
package com.jalteza.domain.document.documentemail;

import com.jalteza.domain.document.StageFileException;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.integration.EmailMessageData;
import com.jalteza.infrastructure.integration.EmailNotFoundException;
import com.jalteza.infrastructure.integration.internal.EmailClient;
import com.jalteza.util.Verify;

import java.io.File;
import java.util.Date;
import java.util.Map;

/**
 * @see DocumentEmail 
 */
class DocumentEmailImpl implements DocumentEmail {
	private EmailMessageData emd;
	private EmailClient emailClient;
	
	DocumentEmailImpl(EmailClient emailClient, Map properties) {
		this.emailClient = emailClient;
		this.emd = new EmailMessageData(properties);
	}
	public int exists() throws ApplicationException {
		// Starts at EXISTS_UNKNOWN so that an email built without a client still gives a valid
		// answer instead of failing.
		int retval = EXISTS_UNKNOWN;
		if (emailClient != null) {
			retval = emailClient.emailExists(emd);
		} 
		return retval;
	}
	
	/**
	 * @see DocumentEmail#open()
	 */
	public void open() throws ApplicationException, EmailNotFoundException {
		Verify.state(emailClient != null);
		emailClient.openEmail(emd);
	}

	/**
	 * @see DocumentEmail#stageEmailAttachment(String, File)
	 */
	public File stageEmailAttachment(String attachmentFileName, File path) throws ApplicationException {
		Verify.state(emailClient != null);
		Verify.state(path != null);
		Verify.state(attachmentFileName != null);
		
		// The client reads the staging target from the message data, so both keys are written into
		// the shared emd before the call. They stay set afterwards until the next staging call
		// overwrites them.
		emd.setProperty("StagePath", path.getPath());
		emd.setProperty("AttachmentFileName", attachmentFileName);
		try {
			return emailClient.stageEmailAttachment(emd);
		} catch (ApplicationException e) {
			// An ApplicationException from the client is replaced by a StageFileException tagged
			// STAGE_EMAIL_FAILURE, and only the message text is carried over.
			throw new StageFileException(e.getMessage(), StageFileException.STAGE_EMAIL_FAILURE);
		}
	}
	
	/**
	 * This is not part of DocumentEmail; EmailFoundEvent reaches the raw property map through it
	 * after casting to this class.
	 */
	public EmailMessageData getEmailMessageData() {
		return emd;
	}
	
	public boolean isSent() {
		return emd.isSent();
	}
	
	public String getSubject() {
		return emd.getSubject();
	}

	public String getURI() {
		return emd.getURI();
	}

	public String getFrom() {
		return emd.getFrom();
	}
	
	public String getTo() {
		return emd.getTo();
	}
	
	public String getFolderIdPath() {
		return emd.getFolderIdPath();
	}
	
	public String getFolderName() {
		return emd.getFolderName();
	}
	
	public String getCC() {
		return emd.getCC();
	}
	
	public String getBCC() {
		return emd.getBCC();
	}
	
	public Date getDate() {
		return emd.getDate();
	}
	
	public boolean isTemporary() {
		return emd.isTemporary();
	}
	
	public String getProfile() {
		return emd.getProfile();
	}
	
	public String getFolderNamePath() {
		return emd.getFolderNamePath();
	}
	
	public String getAttachmentFileName() {
		return emd.getAttachmentFileName();
	}
	
	public String toString() {
		return emd.toString();
	}
}
