/*
 * Declares two creators that take identical parameters and differ only in the category they set,
 * sent or received. Runs of adjacent Strings, such as toValue and fromValue, or ccValue, bccValue
 * and folderNamePath, mean a swapped argument still compiles.
 */
package com.jalteza.domain.document;

import com.jalteza.infrastructure.identifier.Identifier;

public interface EmailEntityFactory extends FileEntityFactory {
	
	
	public EmailEntity createSent(Identifier versionId, Identifier documentId, String uri, String folderName, String folderPath
			, String toValue, String fromValue, long lastModified, String subjectValue
			, String ccValue, String bccValue, String folderNamePath
			, String profile, String attachmentName, long transitTimestamp) ;
	
	public EmailEntity createReceived(Identifier versionId, Identifier documentId, String uri, String folderName, String folderPath
			, String toValue, String fromValue, long lastModified, String subjectValue
			, String ccValue, String bccValue, String folderNamePath
			, String profile, String attachmentName, long transitTimestamp) ;
	
	
}
