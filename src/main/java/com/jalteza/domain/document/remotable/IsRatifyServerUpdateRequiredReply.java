/*
 * Carries the answer to an IsRatifyServerUpdateRequiredRequest, which is the set of requested
 * documents that are outdated. The object is in one of two states. A reply built locally holds
 * Identifier objects in a list, and compress replaces them with their positions in the request's
 * document id array. That positional form is the only one marshal writes and the only one the
 * unmarshaling constructor reads. On the receiving side, decompress maps the positions back to ids
 * using the same request, so both ends must see that request's document ids in the same order.
 */
package com.jalteza.domain.document.remotable;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IsRatifyServerUpdateRequiredReply implements Remotable {

	/**
	 * Supplies the marshaling type code returned by getMarshalingType; replies built by this
	 * factory arrive in compressed state.
	 */
	public static final RemotableFactory FACTORY =
			new RemotableFactoryImpl(-16) {
		public Remotable unmarshal(Unmarshaler unmarshaler) throws IOException {
			return new IsRatifyServerUpdateRequiredReply(unmarshaler);
		}
	};

	/**
	 * True exactly when outdatedDocumentIndexes is set and outdatedDocumentIds is null;
	 * verifyCompressed and verifyNotCompressed check this pairing before each operation.
	 */
	private boolean isCompressed;

	// decompressed state
	private List outdatedDocumentIds;

	// compressed state
	private int[] outdatedDocumentIndexes;

	public IsRatifyServerUpdateRequiredReply() {
		isCompressed = false;
		outdatedDocumentIds = new ArrayList();
		outdatedDocumentIndexes = null;
	}

	/**
	 * Wire data always arrives as indexes, so decompress must run before getOutdatedDocumentIds or
	 * addOutdatedDocument can be used.
	 */
	private IsRatifyServerUpdateRequiredReply(Unmarshaler unmarshaler) throws IOException {
		isCompressed = true;
		outdatedDocumentIds = null;
		outdatedDocumentIndexes = unmarshaler.readIntArray();
	}

	public void marshal(Marshaler marshaler) throws IOException {
		verifyCompressed();
		marshaler.writeIntArray(outdatedDocumentIndexes);
	}

	public int getMarshalingType() {
		return FACTORY.getMarshalingType();
	}

	/**
	 * To be called while you're still decompressed.
	 * 
	 * @param documentId the id of the outdated document
	 */
	public void addOutdatedDocument(Identifier documentId) {
		verifyNotCompressed();
		outdatedDocumentIds.add(documentId);
	}

	public Identifier[] getOutdatedDocumentIds() {
		verifyNotCompressed();
		return (Identifier[]) outdatedDocumentIds.toArray(
				new Identifier[outdatedDocumentIds.size()]);
	}

	/**
	 * To be called while you're still decompressed.
	 * 
	 * @param initiatingRequest the request that originated this reply.
	 */
	public void compress(IsRatifyServerUpdateRequiredRequest initiatingRequest) {
		verifyNotCompressed();
		// Every outdated id must appear among the request's document ids, because each one is
		// looked up here and unboxed. Example: request [A, B, C] with outdated [C, A] compresses
		// to [2, 0].
		Map idToIndexMap = createIdToIndexMap(initiatingRequest.getDocumentIds());
		int[] indexes = new int[outdatedDocumentIds.size()];
		for (int i = 0; i < indexes.length; i++) {
			Identifier id = (Identifier) outdatedDocumentIds.get(i);
			indexes[i] = ((Integer) idToIndexMap.get(id)).intValue();
		}
		isCompressed = true;
		outdatedDocumentIds = null;
		outdatedDocumentIndexes = indexes;
	}

	/**
	 * To be called while you're still compressed.
	 * 
	 * @param initiatingRequest the request that originated this reply.
	 * @throws MalformedDataException if the indexes point to unknown ids.
	 */
	public void decompress(IsRatifyServerUpdateRequiredRequest initiatingRequest)
			throws MalformedDataException {
		verifyCompressed();
		Identifier[] requestedIds = initiatingRequest.getDocumentIds();
		List ids = new ArrayList(outdatedDocumentIndexes.length);
		for (int i = 0; i < outdatedDocumentIndexes.length; i++) {
			int index = outdatedDocumentIndexes[i];
			// An index outside the request's array means the data does not match the request.
			// Example: indexes [2, 0] against request [A, B, C] give [C, A], while an index of 3
			// or -1 throws.
			if (index < 0 || index >= requestedIds.length) {
				throw new MalformedDataException("Unknown document index: " + index);
			}
			ids.add(requestedIds[index]);
		}
		isCompressed = false;
		outdatedDocumentIds = ids;
		outdatedDocumentIndexes = null;
	}
	
	private void verifyCompressed() {
		Verify.state(isCompressed,
				"IsRatifyServerUpdateRequiredReply must be compressed before operation can be performed");
		// These asserts only run when the JVM has assertions enabled; Verify.state performs the
		// check in every case.
		assert outdatedDocumentIds == null;
		assert outdatedDocumentIndexes != null;
	}
	
	private void verifyNotCompressed() {
		Verify.state(!isCompressed,
				"IsRatifyServerUpdateRequiredReply must be decompressed before operation can be performed");
		assert outdatedDocumentIds != null;
		assert outdatedDocumentIndexes == null;
	}

	private static Map createIdToIndexMap(Identifier[] ids) {
		// When an id repeats, its later position overwrites the earlier one. For example, request
		// [A, B, A] maps A to 2 and B to 1.
		Map map = new HashMap(ids.length);
		for (int i = 0; i < ids.length; i++) {
			map.put(ids[i], Integer.valueOf(i));
		}
		return map;
	}

	public String toLogString() {
		return RemotableTypes.getTypeName(getMarshalingType());
	}
}
