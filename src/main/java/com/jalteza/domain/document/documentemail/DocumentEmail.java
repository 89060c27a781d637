package com.jalteza.domain.document.documentemail;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.integration.EmailNotFoundException;

import java.io.File;
import java.util.Date;

/**
 * A representation of an exchange mail message on the exchange server or local outlook client
 *
 */
public interface DocumentEmail {
	/**
	 * The message represented by this object exists on the exchange server
	 */
	public static final int EXISTS_YES = 0;
		
	/**
	 * The message represented by this object <b>does not</b> exist on the exchange server
	 */
	public static final int EXISTS_NO = 1;
	
	/**
	 * It is not known whether the message represented by this object exists on the exchange server
	 * (for example because no email client is available)
	 */
	public static final int EXISTS_UNKNOWN = 2;
	
	/**
	 * Queries whether this email message exists on the exchange server
	 * 
	 * @return the constant EXISTS_YES if the message exists, EXISTS_NO if it does not exist, or
	 * EXISTS_UNKNOWN if it can not be determined whether the message exists or not
	 */
	public int exists() throws ApplicationException; 	
	
	/**
	 * Opens the email message represented by this object on the exchange server
	 */
	public void open() throws ApplicationException, EmailNotFoundException;
	
	/**
	 * Stages the attachment specified by <code>attachmentFileName</code> to the directory specified
	 * by path.  
	 * @param attachmentFileName the name of the attachment file (not the path, just the filename.extention) 
	 * to stage to path
	 * @param path the path to stage the attachment to
	 * @return the staged file
	 */
	public File stageEmailAttachment(String attachmentFileName, File path) throws ApplicationException;
	
	/**
	 * Accessor.  Returns the email's subject
	 * @return the email's subject
	 */
	String getSubject();
	
	/**
	 * Accessor.  Returns the URI for this email's embedded nextpage object 
	 */
	String getURI(); 
	
	/**
	 * Accessor.
	 * Returns the exchange ID of the folder the message represented by this object is located in  
	 */
	public String getFolderIdPath();
		
	/**
	 * @return the name of the email folder this email resides in
	 */
	public String getFolderName();
	
	/**
	 * The accessors below only read the message data held by the implementation; this interface
	 * promises no non-null value for any of them.
	 */
	public Date getDate();
	
	public String getTo();
	
	public String getFrom();
	
	public String getCC();
	
	public String getBCC();
	
	public boolean isTemporary();
	
	public boolean isSent();
	
	/**
	 * Profile, the URI, the folder ID path and the folder name path together form the key under
	 * which DocumentEmailStoreImpl caches existence checks.
	 */
	public String getProfile();

	/**
	 * Paired with getFolderIdPath: the store sets both from separate FolderNamePath and
	 * FolderIDPath properties when it creates an email.
	 */
	public String getFolderNamePath();

	/**
	 * @return the filename (not the path, just the filename.extension) attachment inside this document
	 */
	public String getAttachmentFileName();
	
}
