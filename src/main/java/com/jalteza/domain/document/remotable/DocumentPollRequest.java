/*
 * Builds the poll a client sends about a set of documents. For each added document it records the
 * id, server-ratified version id, edit key fingerprint and activity generation number. The four
 * values sit in parallel lists, so position i in every list describes the same document, and
 * DocumentPollReply uses that position as its document index. The lists are marshaled and
 * unmarshaled in one fixed order. An unmarshaled request whose lists differ in length is rejected
 * with MalformedDataException.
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
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class DocumentPollRequest implements Remotable {

   public static final RemotableFactory FACTORY = new RemotableFactoryImpl(-39) {
      public Remotable unmarshal(Unmarshaler unmarshaler) throws IOException {
         return new DocumentPollRequest(unmarshaler);
      }
   };

   private final Identifier senderIdentityId;
   /**
    * These four lists are parallel, so element i of each belongs to the i-th document added.
    */
   private final List documentIds;
   private final List serverRatifiedVersionIds;
   private final List editKeyFingerprints;
   private final List activityGenerationNumbers;

   /**
    * Starts with no documents, so the getters return empty arrays until addDocument is called.
    */
   public DocumentPollRequest(Identifier senderIdentityId) {
      Verify.argumentNotNull(senderIdentityId);
      this.senderIdentityId = senderIdentityId;
      this.documentIds = new ArrayList();
      this.serverRatifiedVersionIds = new ArrayList();
      this.editKeyFingerprints = new ArrayList();
      this.activityGenerationNumbers = new ArrayList();
      assert classInvariantsAreTrue();
   }

   private DocumentPollRequest(Unmarshaler unmarshaler) throws IOException {
      Verify.argumentNotNull(unmarshaler);
      this.senderIdentityId = unmarshaler.readIdentifier();
      // The lists are read in exactly the order marshal writes them, so changing one side alone
      // breaks the wire format.
      this.documentIds = unmarshaler.readList();
      this.serverRatifiedVersionIds = unmarshaler.readList();
      this.editKeyFingerprints = unmarshaler.readList();
      this.activityGenerationNumbers = unmarshaler.readList();
      // Incoming data is not trusted to be consistent. Two document ids with only one version id,
      // for example, are rejected here instead of failing later in the getters or in log.
      if (!classInvariantsAreTrue()) {
         throw new MalformedDataException("Unmarshaled an inconsistent DocumentPollRequest with " +
            documentIds.size() + " documentIds, " +
            serverRatifiedVersionIds.size() + " serverRatifiedVersionIds, " +
            editKeyFingerprints.size() + " editKeyFingerprints, " +
            activityGenerationNumbers.size() + " activityGenerationNumbers)");
      }
   }

   public void marshal(Marshaler marshaler) throws IOException {
      Verify.argumentNotNull(marshaler);
      // The invariant is checked only when assertions are enabled. The public API keeps it by
      // always appending to all four lists together.
      assert classInvariantsAreTrue();
      marshaler.writeIdentifier(senderIdentityId);
      marshaler.writeList(documentIds);
      marshaler.writeList(serverRatifiedVersionIds);
      marshaler.writeList(editKeyFingerprints);
      marshaler.writeList(activityGenerationNumbers);
   }

   public int getMarshalingType() {
      return FACTORY.getMarshalingType();
   }

   public void addDocument(DocumentEntity document) {
      Verify.argumentNotNull(document);
      // All four lists grow in one step, so this document has the same position in each. The int
      // fields are boxed because the lists hold objects.
      documentIds.add(document.getId());
      serverRatifiedVersionIds.add(document.getServerRatifiedVersionId());
      editKeyFingerprints.add(new Integer(document.getEditKeyFingerprint()));
      activityGenerationNumbers.add(new Integer(document.getActivityGenerationNumber()));
      assert classInvariantsAreTrue();
   }

   public Identifier getSenderIdentityId() {
      return senderIdentityId;
   }

   /**
    * The order follows insertion, and that order is what the reply's indexes refer to when it
    * compresses and decompresses.
    */
   public Identifier[] getDocumentIds() {
      return (Identifier[])documentIds.toArray(new Identifier[documentIds.size()]);
   }

   public Identifier[] getServerRatifiedVersionIds() {
      return (Identifier[])serverRatifiedVersionIds.toArray(new Identifier[serverRatifiedVersionIds.size()]);
   }

   /**
    * The values are unboxed into a fresh array on each call, so changing the returned array does
    * not alter the request.
    */
   public int[] getEditKeyFingerprints() {
      int[] array = new int[editKeyFingerprints.size()];
      for (int i = 0; i < array.length; i++) {
         array[i] = ((Integer)editKeyFingerprints.get(i)).intValue();
      }
      return array;
   }

   public int[] getActivityGenerationNumbers() {
      int[] array = new int[activityGenerationNumbers.size()];
      for (int i = 0; i < array.length; i++) {
         array[i] = ((Integer)activityGenerationNumbers.get(i)).intValue();
      }
      return array;
   }

   /**
    * Equal sizes are what make index i valid in every list, and the getters and log depend on
    * this.
    */
   private boolean classInvariantsAreTrue() {
      return documentIds.size() == serverRatifiedVersionIds.size() &&
             documentIds.size() == editKeyFingerprints.size() &&
             documentIds.size() == activityGenerationNumbers.size();
   }

   public void log(Logger logger, Priority priority) {
      logger.log(priority, "Document poll from identity " + senderIdentityId + ", " + documentIds.size() + " documents");
      // Writes one line per document, reading position i from each parallel list.
      for (int i = 0; i < documentIds.size(); i++) {
         Identifier documentId = (Identifier)documentIds.get(i);
         Identifier serverRatifiedVersionId = (Identifier)serverRatifiedVersionIds.get(i);
         int editKeyFingerprint = ((Integer)editKeyFingerprints.get(i)).intValue();
         int activityGenerationNumber = ((Integer)activityGenerationNumbers.get(i)).intValue();
         logger.log(priority, "   doc=" + documentId + " serverRatifiedVersion=" + serverRatifiedVersionId +
            " editKeyFingerprint=" + editKeyFingerprint + " activityGeneration=" + activityGenerationNumber);
      }
   }

   public String toLogString() {
      return "DocumentPollRequest" +
         " senderIdentityId=" + senderIdentityId +
         " documentIds=" + documentIds +
         " serverRatifiedVersionIds=" + serverRatifiedVersionIds +
         " editKeyFingerprints=" + editKeyFingerprints +
         " activityGenerationNumbers=" + activityGenerationNumbers;
   }
   
}
