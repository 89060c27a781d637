package com.jalteza.domain.document.remotable;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.MalformedDataException;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;
import com.jalteza.util.Verify;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Maps each document id to a single RatifyReplyDocument. The compressed flag only gates access.
 * Compressing and decompressing leave the map contents unchanged.
 */
public class RatifyReply implements Remotable {
	
	public static final RemotableFactory FACTORY =
			new RemotableFactoryImpl(-20) {
		public Remotable unmarshal(Unmarshaler unmarshaler) throws IOException {
			return new RatifyReply(unmarshaler);
		}
	};

	private boolean isCompressed;
	
	// Key: documentId, Value: RatifyReplyDocument
	private final Map replyDocumentMap;

	public RatifyReply() {
		isCompressed = false;
		replyDocumentMap = new HashMap();
	}
	
	/**
	 * The wire holds a plain list, so the map is rebuilt keyed by document id. A later entry with
	 * the same id replaces an earlier one. A read reply starts compressed.
	 */
	private RatifyReply(Unmarshaler unmarshaler) throws IOException {
		isCompressed = true;
		List replyDocumentsList = unmarshaler.readList();
		replyDocumentMap = new HashMap(replyDocumentsList.size());
		for (Iterator i = replyDocumentsList.iterator(); i.hasNext();) {
			RatifyReplyDocument replyDocument = (RatifyReplyDocument) i.next();
			replyDocumentMap.put(replyDocument.getDocumentId(), replyDocument);
		}
	}

	public void marshal(Marshaler marshaler) throws IOException {
		Verify.state(isCompressed, "RatifyReply must be compressed before marshaling");
		// Values go out in HashMap iteration order. The order does not matter, because the reader
		// re-keys them by document id.
		marshaler.writeList(replyDocumentMap.values());
	}

	public int getMarshalingType() {
		return FACTORY.getMarshalingType();
	}

	/**
	 * Adds the version to the reply.
	 * @param version the version to add.
	 * @return true if the version was added.
	 */
	public boolean addReplyVersion(VersionEntity version) {
		Verify.state(!isCompressed, "RatifyReply must be decompressed before use");
		Verify.argument(version != null);
		RatifyReplyDocument replyDocument =
			addReplyDocument(version.getDocument());
		// Returns false when the version is already in that document. The document entry is
		// created even in that case.
		return replyDocument.addVersion(version);
	}

	/**
	 * Adds the document to the reply if it is not already there.
	 * @param document the document to add to the reply.
	 * @return the reply document.
	 */
	public RatifyReplyDocument addReplyDocument(DocumentEntity document) {
		Verify.state(!isCompressed, "RatifyReply must be decompressed before use");
		Verify.argument(document != null);
		Identifier documentId = document.getId();
		RatifyReplyDocument replyDocument =
			(RatifyReplyDocument) replyDocumentMap.get(documentId);
		// Later calls for the same document reuse this entry, so its versions accumulate.
		if (replyDocument == null) {
			replyDocument = new RatifyReplyDocument(document);
			replyDocumentMap.put(documentId, replyDocument);
		}
		return replyDocument;
	}

	/**
	 * @return not null, each element is a RatifyReplyDocument.
	 */
	public Collection getReplyDocuments() {
		Verify.state(!isCompressed, "RatifyReply must be decompressed before use");
		// The view reflects later additions but cannot be used to modify the map.
		return Collections.unmodifiableCollection(replyDocumentMap.values());
	}

	public Set getReplyDocumentIds() {
		Verify.state(!isCompressed, "RatifyReply must be decompressed before use");
		return Collections.unmodifiableSet(replyDocumentMap.keySet());
	}

	public RatifyReplyDocument getReplyDocument(Identifier documentId) {
		Verify.state(!isCompressed, "RatifyReply must be decompressed before use");
		return (RatifyReplyDocument) replyDocumentMap.get(documentId);
	}

	/**
	 * @param version the version to find
	 * @return the RatifyReplyDocument for this version,
	 *   null if version not in the ratify reply.
	 */
	public RatifyReplyDocument getReply(VersionEntity version) {
		Verify.state(!isCompressed, "RatifyReply must be decompressed before use");
		RatifyReplyDocument returnReply = null;
		// Scans every document in turn, and the first one holding the version id wins. version
		// must not be null.
		for (Iterator i = replyDocumentMap.values().iterator(); i.hasNext();) {
			RatifyReplyDocument ratifyReplyDocument = (RatifyReplyDocument) i.next();
			if (ratifyReplyDocument.contains(version.getId())) {
				returnReply = ratifyReplyDocument;
				break;
			}
		}
		return returnReply;
	}

	/**
	 * @param document the document to test.
	 * @return true if it's in the ratify reply.
	 */
	public boolean isInReply(DocumentEntity document) {
		Verify.state(!isCompressed, "RatifyReply must be decompressed before use");
		return replyDocumentMap.containsKey(document.getId());
	}
	
	/**
	 * @param version the version to test.
	 * @return true if it's in the ratify reply.
	 */
	public boolean isInReply(VersionEntity version) {
		Verify.state(!isCompressed, "RatifyReply must be decompressed before use");
		return getReply(version) != null;
	}
	
	/**
	 * compress the ratify reply.
	 * @param ratifyRequest the originating request.
	 */
	public void compress(RatifyRequest ratifyRequest) {
		Verify.state(!isCompressed, "RatifyReply is already compressed");
		// Only the flag changes here; the request argument is not consulted.
		isCompressed = true;
	}
	
	/**
	 * Decompress the ratify reply.
	 * @param ratifyRequest the originating request.
	 * @throws MalformedDataException if unable to decompress.
	 */
	public void decompress(RatifyRequest ratifyRequest) throws MalformedDataException {
		Verify.state(isCompressed, "RatifyReply is already decompressed");
		isCompressed = false;
	}
	
	/**
	 * No state check, so logging works whether compressed or not.
	 */
	public void log(Logger logger, Priority priority) {
		logger.log(priority,
				"Ratify reply has " + replyDocumentMap.size() +
				(replyDocumentMap.size() == 1 ? " document" : " documents"));
		for (Iterator i = replyDocumentMap.values().iterator(); i.hasNext();) {
			RatifyReplyDocument replyDocument = (RatifyReplyDocument) i.next();
			replyDocument.log(logger, priority);
		}
	}
    
    
    public String toLogString() {
        return RemotableTypes.getTypeName(getMarshalingType());
    }

}
