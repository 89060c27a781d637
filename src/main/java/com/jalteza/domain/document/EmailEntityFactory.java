package com.jalteza.domain.document;

import com.jalteza.infrastructure.identifier.Identifier;

public interface EmailEntityFactory extends FileEntityFactory {
	
	
	/**
	 * createSent and createReceived take identical parameters. Many of them are adjacent Strings,
	 * so the compiler will not catch a swapped argument.
	 */
	public EmailEntity createSent(Identifier id, Identifier documentId, String fromValue, String toValue, String ccValue
			, String bccValue, String subjectValue, long transitTimestamp, String folderIdPath
			, String folderNamePath, String profile, String attachmentFilePath
			, String outlookEntryId, String outlookStoreId, long timestamp) ;
	
	public EmailEntity createReceived(Identifier id, Identifier documentId, String fromValue, String toValue, String ccValue
			, String bccValue, String subjectValue, long transitTimestamp, String folderIdPath
			, String folderNamePath, String profile, String attachmentFilePath
			, String outlookEntryId, String outlookStoreId, long timestamp) ;
	
	
}
