/*
 * Holds the documents that a poll reply reports as outdated, in one of two forms. A reply built
 * locally collects identifiers, and compress swaps them for their positions in the poll request's
 * document list. Only that int array is marshaled, so a reply read from the wire starts
 * compressed, and decompress maps the positions back to identifiers using the same request. Each
 * operation checks the current form through Verify.state and fails if it is the wrong one.
 */
package com.jalteza.domain.document.remotable;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class DocumentPollReply implements Remotable {

   public static final RemotableFactory FACTORY = new RemotableFactoryImpl(-40) {
      public Remotable unmarshal(Unmarshaler unmarshaler) throws IOException {
         return new DocumentPollReply(unmarshaler);
      }
   };

   /**
    * True means outdatedDocumentIndexes holds the data and outdatedDocumentIds is null. False
    * means the reverse.
    */
   private boolean isCompressed;
   private List outdatedDocumentIds; // uncompressed version
   private int[] outdatedDocumentIndexes; // compressed version

   public DocumentPollReply() {
      isCompressed = false;
      outdatedDocumentIds = new ArrayList();
      outdatedDocumentIndexes = null;
      verifyNotCompressed();
   }

   /**
    * Only indexes travel on the wire, so an unmarshaled reply is always in compressed form.
    */
   private DocumentPollReply(Unmarshaler unmarshaler) throws IOException {
      Verify.argumentNotNull(unmarshaler);
      isCompressed = true;
      outdatedDocumentIds = null;
      outdatedDocumentIndexes = unmarshaler.readIntArray();
      verifyCompressed();
   }

   /**
    * Compress must be called before marshaling, or the state check fails.
    */
   public void marshal(Marshaler marshaler) throws IOException {
      Verify.argumentNotNull(marshaler);
      verifyCompressed();
      marshaler.writeIntArray(outdatedDocumentIndexes);
   }

   public int getMarshalingType() {
      return FACTORY.getMarshalingType();
   }

   public void addOutdatedDocument(Identifier documentId) {
      Verify.argumentNotNull(documentId);
      verifyNotCompressed();
      outdatedDocumentIds.add(documentId);
   }

   public Identifier[] getOutdatedDocumentIds() {
      verifyNotCompressed();
      return (Identifier[])outdatedDocumentIds.toArray(new Identifier[outdatedDocumentIds.size()]);
   }

   public void compress(DocumentPollRequest initiatingRequest) {
      Verify.argumentNotNull(initiatingRequest);
      verifyNotCompressed();

      // Example: the request ids are [A, B, C] and the outdated ids are [C, A], so the map is
      // {A=0, B=1, C=2} and the indexes become [2, 0].
      Map idToIndexMap = createIdToIndexMap(initiatingRequest.getDocumentIds());
      int[] indexes = new int[outdatedDocumentIds.size()];
      for (int i = 0; i < indexes.length; i++) {
         Identifier id = (Identifier)outdatedDocumentIds.get(i);
         // Every outdated id must be among the request's ids, because a missing id yields a null
         // lookup that cannot be unboxed.
         indexes[i] = ((Integer)idToIndexMap.get(id)).intValue();
      }

      // The form flag and both fields switch together, keeping the invariant that verifyCompressed
      // and verifyNotCompressed assert.
      isCompressed = true;
      outdatedDocumentIds = null;
      outdatedDocumentIndexes = indexes;
   }

   public void decompress(DocumentPollRequest initiatingRequest) throws MalformedDataException {
      Verify.argumentNotNull(initiatingRequest);
      verifyCompressed();

      Identifier[] requestedIds = initiatingRequest.getDocumentIds();
      List ids = new ArrayList(outdatedDocumentIndexes.length);
      for (int i = 0; i < outdatedDocumentIndexes.length; i++) {
         int index = outdatedDocumentIndexes[i];
         // Indexes come from the remote side, so each one is range-checked. With 3 requested ids,
         // the index 3 or -1 raises MalformedDataException, while [2, 0] yields [C, A].
         if (index < 0 || index >= requestedIds.length) throw new MalformedDataException("Unknown document index: " + index);
         ids.add(requestedIds[index]);
      }

      isCompressed = false;
      outdatedDocumentIds = ids;
      outdatedDocumentIndexes = null;
   }

   /**
    * The asserts recheck that exactly one representation is non-null, and they only run when
    * assertions are enabled.
    */
   private void verifyCompressed() {
      Verify.state(isCompressed, "DocumentPollReply must be compressed before operation can be performed");
      assert outdatedDocumentIds == null;
      assert outdatedDocumentIndexes != null;
   }

   private void verifyNotCompressed() {
      Verify.state(!isCompressed, "DocumentPollReply must be decompressed before operation can be performed");
      assert outdatedDocumentIds != null;
      assert outdatedDocumentIndexes == null;
   }

   /**
    * If the same id appears twice, the later position overwrites the earlier one in the map.
    */
   private static Map createIdToIndexMap(Identifier[] ids) {
      Map map = new HashMap(ids.length);
      for (int i = 0; i < ids.length; i++) {
         map.put(ids[i], new Integer(i));
      }
      return map;
   }

   public void log(Logger logger, Priority priority) {
      logger.log(priority, "Document poll reply, outdatedDocs=" + outdatedDocumentIds);
   }

   public String toLogString() {
      return "DocumentPollReply outdatedDocs=" + outdatedDocumentIds;
   }
   
}
