package com.jalteza.domain.document.documentemail;

import com.jalteza.exception.ApplicationException;

/**
 * @see DocumentEmail
 */
public interface DocumentEmailStore {
	/**
	 * Event name fired when an email document has been discovered on the email server
	 */
	public static final String EMAIL_FOUND_EVENT = "EmailFound";
	
	public static final String DONT_SHOW_KEY = "DontShow";
	
	public static final String SEGMENT_COUNT_KEY = "SegmentCount";
	
	public static final String SEGMENT_KEY_PREFIX = "Segment";
	
	public static final String STRING_LENGTH_KEY = "StringLength";	
	
	/**
	 * Default for DocumentEmailStoreImpl's messageSegmentSize; its setter accepts any value above
	 * 1.
	 */
	public static final int MESSAGE_SEGMENT_SIZE = 8192;
	
	/**
	 * Builds an email handle from its location alone, without checking that the message exists.
	 */
	public DocumentEmail createDocumentEmail(String uri, String folderIdPath, String folderNamePath, String profile);
	
	public int emailExists(String uri, String folderIdPath, String folderNamePath, String profile) throws ApplicationException;
}
