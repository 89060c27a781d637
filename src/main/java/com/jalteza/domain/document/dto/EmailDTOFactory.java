package com.jalteza.domain.document.dto;

import com.jalteza.infrastructure.identifier.Identifier;

/**
 * A factory interface for {@link EmailDTO email} objects.
 * 
 * @see EmailDTO
 */
public interface EmailDTOFactory extends FileDTOFactory 
{
   /**
    * Creates an Email.
    *
    * @param versionId the version of the email to add
    * @param documentId the document of the email to add
    * @param uri the storage id of the version
    * @param folderName the folder name
    * @param folderPath the folder id path
    * @param toValue     the sent to address.
    * @param fromValue     the received from address.
    * @param timestamp     the Sent/Received Date and Time of the email
    * @param subjectValue     the email subject.
	* @param ccValue 	the send CC address
	* @param bccValue 	the send BCC address
	* @param folderNamePath  the folder name path
	* @param profile 	the contact to sent profile
	* @param attachmentFileName 	the original attachment file name
	* @param transitTimestamp 	the Email Transit TimeStamp
    * @return the email
    */
   public EmailDTO create(final Identifier versionId,
           final Identifier documentId,
           final String uri,
           final String folderName,
           final String folderPath,
           final String toValue,
           final String fromValue,
           final long timestamp,
           final String subjectValue,
           final String ccValue,
           final String bccValue,
           final String folderNamePath,
           final String profile,
           final String attachmentFileName,
           final long transitTimestamp);
}
