/*
 * Records, for one document, its edit key data and the versions a ratify reply carries for it. A
 * local instance copies the document id, edit key and fingerprint from a DocumentEntity.
 * addVersion then appends RatifyReplyVersion entries to an ordered list and indexes them by
 * version id in a map. The unmarshaling constructor rebuilds that map from the list read off the
 * wire. marshal and the unmarshaling constructor share one field order, including a placeholder
 * boolean. getServerRatifiedVersionId picks the version with the highest sequence number, and log
 * uses that choice to decide which version is shown with an author.
 */
package com.jalteza.domain.document.remotable;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class RatifyReplyDocument implements Remotable {
	
	/**
	 * Instances read from the wire are built by the private unmarshaling constructor below.
	 */
	public static final RemotableFactory FACTORY =
		new RemotableFactoryImpl(-21) {
		
		public Remotable unmarshal(Unmarshaler unmarshaler) throws IOException {
			return new RatifyReplyDocument(unmarshaler);
		}
		
	};

	private final Identifier documentId;
	
	// author of the most recently added version
	private Identifier serverRatifiedVersionAuthorId;

	// null if the document has no edit key
	private final Identifier editKey;
	private final int editKeyFingerprint;
	
	/**
	 * Keeps insertion order and is what gets marshaled; ratifiedVersionMap only serves contains
	 * and is never written out.
	 */
	private final List ratifiedVersions; // List of RatifyReplyVersion elements
	
	private final Map ratifiedVersionMap; // Key: versionId, Value: RatifyReplyVersion
	
	/**
	 * Reports only the document id and the number of versions, not their contents.
	 */
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("RatifyReplyDocument docId: ");
		buffer.append(this.documentId);
		buffer.append(" number of ratifiedVersions: ");
		buffer.append(this.ratifiedVersions.size());

		return buffer.toString();
	}
	

	/**
	 * serverRatifiedVersionAuthorId stays null until addVersion is first called, so marshal may
	 * write a null identifier.
	 */
	public RatifyReplyDocument(DocumentEntity document) {
		documentId = document.getId();
		editKey = document.getEditKey();
		editKeyFingerprint = document.getEditKeyFingerprint();
		ratifiedVersions = new ArrayList();
		ratifiedVersionMap = new HashMap();
	}
	
	private RatifyReplyDocument(Unmarshaler unmarshaler) throws IOException {
		documentId = unmarshaler.readIdentifier();
		serverRatifiedVersionAuthorId = unmarshaler.readIdentifier();
		// The boolean must still be consumed so that the following fields line up with what
		// marshal wrote.
		unmarshaler.readBoolean(); // unused flag
		List editKeys = unmarshaler.readList();
		// A missing list and an empty list both mean no edit key; only the first element is used.
		if (editKeys == null || editKeys.size() <= 0) {
			editKey = null;
		} else {
			editKey = (Identifier) editKeys.get(0);
		}
		editKeyFingerprint = unmarshaler.readInt();
		ratifiedVersions = unmarshaler.readList();
		ratifiedVersionMap = new HashMap();
		populateMap(ratifiedVersions);
	}

	/**
	 * If two entries share a version id, the map keeps the later one while the list keeps both.
	 */
	private void populateMap(List ratifiedVersions) {
		for (Iterator i = ratifiedVersions.iterator(); i.hasNext();) {
			RatifyReplyVersion ratifyReplyVersion = (RatifyReplyVersion) i.next();
			ratifiedVersionMap.put(ratifyReplyVersion.getVersionId(), ratifyReplyVersion);
		}
	}

	public void marshal(Marshaler marshaler) throws IOException {
		marshaler.writeIdentifier(documentId);
		marshaler.writeIdentifier(serverRatifiedVersionAuthorId);
		marshaler.writeBoolean(false); // unused flag
		// A missing edit key is sent as a null list rather than an empty one, and the reader
		// accepts either.
		marshaler.writeList(editKey == null ? null : Collections.singletonList(editKey));
		marshaler.writeInt(editKeyFingerprint);
		marshaler.writeList(ratifiedVersions);
	}

	public int getMarshalingType() {
		return FACTORY.getMarshalingType();
	}
	
	public Identifier getDocumentId() {
		return documentId;
	}


	public Identifier getServerRatifiedVersionAuthorId() {
		return serverRatifiedVersionAuthorId;
	}

	public Identifier getEditKey() {
		return editKey;
	}

	public int getEditKeyFingerprint() {
		return editKeyFingerprint;
	}
	
	/**
	 * @return not null, each element in a RatifyReplyVersion.
	 */
	public List getRatifiedVersions() {
		return Collections.unmodifiableList(ratifiedVersions);
	}

	/**
	 * @param version the version to add
	 * @return true if the version was added, false if it already existed.
	 */
	public boolean addVersion(VersionEntity version) {
		// The author is overwritten on every call, including calls that return false because the
		// version was already present.
		serverRatifiedVersionAuthorId = version.getAuthorId();
		RatifyReplyVersion ratifyReplyVersion = new RatifyReplyVersion(version);
		// Duplicate detection uses List.contains, so it relies on RatifyReplyVersion's equals
		// rather than on the map. Each call scans the whole list.
		boolean wasVersionAdded = !ratifiedVersions.contains(ratifyReplyVersion);
		if (wasVersionAdded) {
			ratifiedVersions.add(ratifyReplyVersion);
			ratifiedVersionMap.put(ratifyReplyVersion.getVersionId(), ratifyReplyVersion);
		}
		return wasVersionAdded;
	}

	public boolean contains(Identifier versionId) {
		return ratifiedVersionMap.containsKey(versionId);
	}

	/**
	 * @param sequenceNumber the sequence we're testing
	 * @return true if there is a version whose sequence is newer than the sequenceNumber.
	 */
	public boolean containsVersionNewerThan(int sequenceNumber) {
		// The comparison is strict. With sequences 2 and 5, a query for 5 returns false and a
		// query for 4 returns true.
		for (Iterator i = ratifiedVersions.iterator(); i.hasNext();) {
			RatifyReplyVersion replyVersion = (RatifyReplyVersion) i.next();
			if (replyVersion.getSequenceNumber() > sequenceNumber) {
				return true;
			}
		}
		return false;
	}

	public Identifier getServerRatifiedVersionId() {
        // get the ID of the version with the highest sequence number
        int largestSeq = -1;
        // Starting below zero means a version whose sequence number is -1 or lower is never
        // chosen, and ties keep the earliest in list order. Example: sequences [3, 7, 7] pick the
        // first version with 7, and an empty list yields null.
        RatifyReplyVersion serverRatified = null;
        Identifier serverRatifiedVersionId = null;
		
		for (Iterator i = getRatifiedVersions().iterator(); i.hasNext();) {
            RatifyReplyVersion ratifyReplyVersion = (RatifyReplyVersion) i.next();
            if (ratifyReplyVersion.getSequenceNumber() > largestSeq) {
				serverRatified = ratifyReplyVersion;
				largestSeq = serverRatified.getSequenceNumber();
			}
        }
        
        if (serverRatified != null) {
        	serverRatifiedVersionId = serverRatified.getVersionId();
        }

		return serverRatifiedVersionId;
        
	}
	
	////////////////////// Logging ///////////////////////////////
	
	public void log(Logger logger, Priority priority) {
		logger.log(priority, "   Reply     doc " + documentId + " {editKey " + editKey + "." + editKeyFingerprint + "}");

		// Computed once before the loop. Only the version it matches is logged with
		// serverRatifiedVersionAuthorId, and every other version gets a null author.
		Identifier serverRatifiedVersionId = this.getServerRatifiedVersionId();
		for (Iterator i = ratifiedVersions.iterator(); i.hasNext();) {
			RatifyReplyVersion replyVersion = (RatifyReplyVersion) i.next();
			Identifier authorId = null;
			if (replyVersion.getVersionId().equals(serverRatifiedVersionId)) {
				authorId = serverRatifiedVersionAuthorId;
			}
			replyVersion.log(logger, priority, documentId, authorId);
		}
	}
	
    public String toLogString() {
        return RemotableTypes.getTypeName(getMarshalingType());
    }    
}
