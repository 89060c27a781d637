/*
 * Builds DocumentEmailImpl objects from either four locating strings or a property map, and all of
 * them share one lazily fetched EmailClient. Existence queries are answered through an
 * ExpiringCache keyed by uri, both folder paths and profile. Once started, the store listens on
 * the context's event bus. An EmailFound integration message becomes an EmailFoundEvent that is
 * dispatched asynchronously, and the incoming event gets a reply holding the message's exchange
 * ID, or an error reply when the message is badly encoded or invalid.
 */
package com.jalteza.domain.document.documentemail;

import com.jalteza.domain.document.documentfile.EncodingException;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.integration.IntegrationMessageEvent;
import com.jalteza.infrastructure.integration.IntegrationService;
import com.jalteza.infrastructure.integration.InvalidMessageException;
import com.jalteza.infrastructure.integration.internal.EmailClient;
import com.jalteza.infrastructure.integration.internal.Message;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.util.ExpiringCache;
import com.jalteza.util.Verify;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * @see DocumentEmail
 */
public class DocumentEmailStoreImpl extends ManagedLifeCycleImpl implements DocumentEmailStore, EventConsumer {
	private static final Logger logger = Logger.getLogger(DocumentEmailStoreImpl.class);
	private EntityContext context;
	private EmailClient emailClient;
	private int messageSegmentSize = MESSAGE_SEGMENT_SIZE;

	private static final int EMAIL_CACHE_TIME = 20 * 1000;  // 20 seconds
	private static final int MAX_CACHED_EMAILS = 75;
	/**
	 * The cache is built with the 20-second time and 75-entry limit above, and it is the lock
	 * object for emailExists.
	 */
	private final ExpiringCache emailExistsCache = new ExpiringCache(EMAIL_CACHE_TIME, MAX_CACHED_EMAILS);

	
    public DocumentEmailStoreImpl(EntityContext context) {
		Verify.argumentNotNull(context, "must have a context");
	this.context = context;
    }    
	
	/**
	 * Registration happens on start, after the base class's own start work, so this store receives
	 * integration events only from start onward.
	 */
	protected void doStart() {
		super.doStart();
		context.getEventBus().register(this);
	}
	
	public Class getRegistrationKey() {
		return DocumentEmailStore.class;
	}
	
    /**
     * @return a <tt>EmailClient</tt> reference to the email integration service
     */
    private EmailClient getEmailClient() {
        // The client is looked up from IntegrationService on first use and reused after that, so
        // every DocumentEmailImpl created later gets the same instance.
        if (this.emailClient == null) {
			IntegrationService is = (IntegrationService)context.getService(IntegrationService.class);
            this.emailClient = is.getMailClient();
        }
        return this.emailClient;
    }
    
	/**
	 * Handles EMAIL_FOUND_EVENT events
	 */
	public void handleIntegrationMessageEvent(IntegrationMessageEvent event) {
		Verify.argumentNotNull(event, "event");
		Message m = event.getMessage();
		Verify.argumentNotNull(m, "message");
		String name = event.getName();
		try {
			// Events with any other name are ignored here and get no reply set by this method.
			if (EMAIL_FOUND_EVENT.equals(name)) {
				EmailFoundEvent efe = new EmailFoundEvent(context, createDocumentEmail(m));
				efe.dispatchAsynchronously();
				// The reply echoes the incoming message's exchange ID and is set as soon as the
				// EmailFoundEvent has been dispatched.
				event.setReply(new Message(Message.REPLY_TYPE, m.getExchangeID()));
			}
		} catch (com.jalteza.domain.document.documentfile.EncodingException e) {
			event.setErrorReply("Got a poorly encoded message: " + m);
		} catch (InvalidMessageException e) {
			event.setErrorReply("Got an invalid message (" + e.getMessage() + "): " + event);
		}
	}
	
	private DocumentEmail createDocumentEmail(Message event) throws com.jalteza.domain.document.documentfile.EncodingException, InvalidMessageException {
		// The message's elements map is used directly as the email's property map.
		return createDocumentEmail(event.elements());
	}
	
	public DocumentEmail createDocumentEmail(String uri, String folderIdPath, String folderNamePath, String profile) {
		Map properties = new HashMap(10);
		properties.put("URI", uri);
		properties.put("FolderIDPath", folderIdPath);
		properties.put("FolderNamePath", folderNamePath);
		properties.put("Profile", profile);
		return new DocumentEmailImpl(getEmailClient(), properties);
	}

	public int emailExists(String uri, String folderIdPath, String folderNamePath, String profile) throws ApplicationException {
		int retval;
		// The whole lookup, including the client call on a miss, runs under the cache lock.
		// Concurrent checks therefore run one at a time, and a later caller for the same key finds
		// the earlier result if it was cached.
		synchronized(emailExistsCache){
		    // do a pre-verify to see if we have this key in our cache
		    // if we do, immediately return the value, else retrieve it from outlook
			final EmailExistsKey key = new EmailExistsKey(uri, folderIdPath, folderNamePath, profile);
			final Integer value = (Integer) emailExistsCache.get(key);
			if (value != null) {
				if (logger.isDebugEnabled()) logger.debug("using cached value for " + key);
				retval = value.intValue();
			} else {
				if (logger.isDebugEnabled()) logger.debug("checking outlook to see if email exists for " + key);
				DocumentEmail de = createDocumentEmail(uri, folderIdPath, folderNamePath, profile);
				retval = de.exists();
				// cache the value if not EXISTS_NO
				if (retval != DocumentEmail.EXISTS_NO) {
					// EXISTS_NO is left uncached, so a message missing now is checked again on the
					// next call. EXISTS_YES and EXISTS_UNKNOWN are reused until they expire.
					emailExistsCache.put(key, new Integer(retval));
				}
			}
	    }
		return retval; 
	}
	
	
	/**
	 * Used to process EMAIL_FOUND_EVENTS.  
	 *  
	 *@param props the properties of the found email
	 */
	public DocumentEmail createDocumentEmail(Map props) {
		return new DocumentEmailImpl(getEmailClient(), props);
	}
	
	private class EmailExistsKey {
		private String uri;
		private String folderIdPath;
		private String folderNamePath;
		private String profile;
		
		EmailExistsKey(String uri, String folderIdPath, String folderNamePath, String profile) {
			// All four parts are checked non-null because equals and hashCode call methods on each
			// of them, so emailExists needs all four arguments.
			Verify.argument(uri != null);
			Verify.argument(folderIdPath != null);
			Verify.argument(folderNamePath != null);
			Verify.argument(profile != null);
			
			this.uri = uri;
			this.folderIdPath = folderIdPath;
			this.folderNamePath = folderNamePath;
			this.profile = profile;
		}
		
		/**
		 * @see Object#equals(Object)
		 */
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof EmailExistsKey)) return false;
	
			final EmailExistsKey emailExistsKey = (EmailExistsKey) o;
	
			if (!folderIdPath.equals(emailExistsKey.folderIdPath)) return false;
			if (!folderNamePath.equals(emailExistsKey.folderNamePath)) return false;
			if (!profile.equals(emailExistsKey.profile)) return false;
			if (!uri.equals(emailExistsKey.uri)) return false;
	
			return true;
		}
	
		/**
		 * @see Object#hashCode()
		 */
		public int hashCode() {
			int result;
			result = uri.hashCode();
			// For example, part hashes 1, 2, 3 and 4 give ((1*29+2)*29+3)*29+4 = 26162. Larger
			// values wrap on int overflow, which still yields the same hash for equal keys.
			result = 29 * result + folderIdPath.hashCode();
			result = 29 * result + folderNamePath.hashCode();
			result = 29 * result + profile.hashCode();
			return result;
		}
		
		public String toString() {
			// Only the profile and folder name path appear, so debug lines for different emails in
			// the same folder look alike.
			return profile + " " + folderNamePath;
		}
	}	
	
	public int getMessageSegmentSize() {
		return messageSegmentSize;
	}
	
	public void setMessageSegmentSize(int messageSegmentSize) {
		// Values of 0 and 1 are rejected, and the default stays MESSAGE_SEGMENT_SIZE until this is
		// called.
		Verify.argument(messageSegmentSize > 1, "messageSegmentSize must be greater than 1");
        this.messageSegmentSize = messageSegmentSize;
    }
}
