/*
 * Lists the documents a sender holds, each as a document id, its server-ratified version id and
 * its edit key fingerprint. These are kept in three parallel lists that addDocument grows
 * together. marshal writes the sender id and then the three lists, in the same order the
 * unmarshaling constructor reads them. That constructor rejects lists of unequal length.
 * IsRatifyServerUpdateRequiredReply encodes each document by its position in getDocumentIds, so
 * the order of entries must stay fixed once a reply refers to them.
 */
package com.jalteza.domain.document.remotable;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.MalformedDataException;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.util.Verify;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IsRatifyServerUpdateRequiredRequest implements Remotable {
	
	public static final RemotableFactory FACTORY =
			new RemotableFactoryImpl(-15) {
		public Remotable unmarshal(Unmarshaler unmarshaler) throws IOException {
			return new IsRatifyServerUpdateRequiredRequest(unmarshaler);
		}
	};

	/**
	 * The sender's identity.
	 */
	private final Identifier senderIdentityId;
	
	/**
	 * Entry i of each of these three lists describes the same document.
	 */
	private final List documentIds;
	private final List serverRatifiedVersionIds;
	private final List editKeyFingerprints;

	/**
	 * @param senderIdentityId the sender's identity.
	 */
	public IsRatifyServerUpdateRequiredRequest(Identifier senderIdentityId) {
		Verify.argumentNotNull(senderIdentityId, "senderIdentityId");
		this.senderIdentityId = senderIdentityId;
		documentIds = new ArrayList();
		serverRatifiedVersionIds = new ArrayList();
		editKeyFingerprints = new ArrayList();
	}

	private IsRatifyServerUpdateRequiredRequest(Unmarshaler unmarshaler) throws IOException {
		senderIdentityId = unmarshaler.readIdentifier();
		documentIds = unmarshaler.readList();
		serverRatifiedVersionIds = unmarshaler.readList();
		// Reading in the same order that marshal writes keeps the stream aligned with the sender's
		// output.
		editKeyFingerprints = unmarshaler.readList();
		// sanity check
		if (documentIds.size() != serverRatifiedVersionIds.size() ||
				documentIds.size() != editKeyFingerprints.size()) {
			// Example: 3 document ids with 2 version ids and 3 fingerprints fails here, and the
			// message reports all three counts.
			throw new MalformedDataException(
					"IsRatifyServerUpdateRequiredRequest has unequal number of IDs (" +
					documentIds.size() + " docIds, " +
					serverRatifiedVersionIds.size() + " ratifiedVersionIds, " +
					editKeyFingerprints.size() + " editKeyFingerprints)");
		}
	}

	public void marshal(Marshaler marshaler) throws IOException {
		// The invariant check only has effect when assertions are enabled.
		assertClassInvariants();
		marshaler.writeIdentifier(senderIdentityId);
		marshaler.writeList(documentIds);
		marshaler.writeList(serverRatifiedVersionIds);
		marshaler.writeList(editKeyFingerprints);
	}

	public int getMarshalingType() {
		return FACTORY.getMarshalingType();
	}

    /**
     * Adds a documentId, the serverRatifiedVersionId, and the edit key fingerprint.
     * 
     * @param document must not be null
     */
	public void addDocument(DocumentEntity document) {
		Verify.argument(document != null, "document cannot be null");
		documentIds.add(document.getId());
		serverRatifiedVersionIds.add(document.getServerRatifiedVersionId());
		// Fingerprints are boxed so they can sit in a raw List and pass through writeList;
		// getEditKeyFingerprints unboxes them again.
		editKeyFingerprints.add(new Integer(document.getEditKeyFingerprint()));
		assertClassInvariants();
	}
	
	public Identifier getSenderIdentityId() {
		return senderIdentityId;
	}

	/**
	 * @return not null, could contain duplicates, list is ordered
	 */
	public Identifier[] getDocumentIds() {
		// Returns a fresh array in insertion order and keeps duplicates, which matters because
		// reply indexes refer to these positions.
		return (Identifier[]) documentIds.toArray(new Identifier[documentIds.size()]);
	}
	
	/**
	 * @return not null, set is unique
	 */
	public Set getDocuments() {
		// Collapses duplicate ids and discards their order.
		return new HashSet(documentIds);
	}
	
	/**
	 * @return not null, could contain duplicates, list is ordered
	 */
	public Identifier[] getServerRatifiedVersionIds() {
		return (Identifier[]) serverRatifiedVersionIds.toArray(
				new Identifier[serverRatifiedVersionIds.size()]);
	}

	/**
	 * @return not null, could contain duplicates, list is ordered
	 */
	public int[] getEditKeyFingerprints() {
		// Each element must be an Integer; addDocument ensures this for local entries, and lists
		// read from the wire go through the same cast.
		int[] array = new int[editKeyFingerprints.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = ((Integer) editKeyFingerprints.get(i)).intValue();
		}
		return array;
	}
	
	private void assertClassInvariants() {
		assert documentIds.size() == serverRatifiedVersionIds.size();
		assert documentIds.size() == editKeyFingerprints.size();
	}

	public String toLogString() {
		// Prints the lists in full, so the log line grows with the number of documents.
		return "IsRatifyServerUpdateRequiredRequest " +
				"senderIdentityId=" + senderIdentityId +
				" documentIds=" + documentIds +
				" serverRatifiedVersionIds=" + serverRatifiedVersionIds +
				" editKeyFingerprints=" + editKeyFingerprints;
	}
}
