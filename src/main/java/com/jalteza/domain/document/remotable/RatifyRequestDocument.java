/*
 * Holds one document's part of a ratify request: the document id, the version the server last
 * ratified, the edit key with its fingerprint, and the versions to be ratified. It is always in
 * one of two states. When decompressed, it holds an editKey identifier and RatifyRequestVersion
 * entries. When compressed, it holds an editKeyIndex and RatifyRequestVersionCompressed entries
 * that index into an IdentifierMap. Only a compressed instance can be marshaled, while the getters
 * and addRequestVersion need the decompressed state. Unmarshaled instances start compressed, so
 * decompress must be given the same map contents that compress filled.
 */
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class RatifyRequestDocument implements Remotable {

  public static final RemotableFactory FACTORY = new RemotableFactoryImpl(-18) {

      public Remotable unmarshal(Unmarshaler in) throws IOException {
        return new RatifyRequestDocument(in);
      }

    };

  //
  // instance fields
  //
  private boolean isCompressed;

  /**
   * The document id and the ratified version id stay full identifiers on the wire and are not
   * mapped to indexes.
   */
  private final Identifier documentId;

  private final Identifier serverRatifiedVersionId;

  /**
   * Set only while decompressed. Compress nulls it and decompress restores it from the map.
   */
  private Identifier editKey;

  /**
   * Meaningful only while compressed, where -1 stands for no index and is marshaled as a null
   * array.
   */
  private int editKeyIndex;

  private final int editKeyFingerprint;

  /**
   * Holds RatifyRequestVersion entries when decompressed and RatifyRequestVersionCompressed
   * entries when compressed. Compress and decompress replace the entries in place.
   */
  private final List requestVersions;

  public RatifyRequestDocument(DocumentEntity document) {
    isCompressed = false;
    documentId = document.getId();
    serverRatifiedVersionId = document.getServerRatifiedVersionId();
    editKey = document.getEditKey();
    editKeyIndex = 0;
    editKeyFingerprint = document.getEditKeyFingerprint();
    requestVersions = new ArrayList();
    assert documentId != null;
  }

  /**
   * Reads fields in the order marshal writes them. A null or empty index array becomes -1. The
   * list is expected to hold compressed version entries, since decompress casts each one.
   */
  private RatifyRequestDocument(Unmarshaler in) throws IOException {
    isCompressed = true;
    documentId = in.readIdentifier();
    serverRatifiedVersionId = in.readIdentifier();
    editKey = null;
    int[] editKeyIndexArray = in.readIntArray();
    if (editKeyIndexArray != null && editKeyIndexArray.length > 0) {
      editKeyIndex = editKeyIndexArray[0];
    } else {
      editKeyIndex = -1;
    }
    editKeyFingerprint = in.readInt();
    requestVersions = in.readList();
  }

  /**
   * Throws through Verify.state unless the instance is compressed. An editKeyIndex of -1 is
   * written as a null array, the form that the reading constructor maps back to -1.
   */
  public void marshal(Marshaler out) throws IOException {
    verifyCompressed();
    out.writeIdentifier(documentId);
    out.writeIdentifier(serverRatifiedVersionId);
    int[] editKeyIndexArray = editKeyIndex == -1 ? null : new int[]{editKeyIndex};
    out.writeIntArray(editKeyIndexArray);
    out.writeInt(editKeyFingerprint);
    out.writeList(requestVersions);
  }

  public int getMarshalingType() {
    return FACTORY.getMarshalingType();
  }

  /**
   * Like the other getters below, this fails while compressed, so callers holding an unmarshaled
   * instance must decompress it first.
   */
  public Identifier getDocumentId() {
    verifyNotCompressed();
    return documentId;
  }

  public Identifier getServerRatifiedVersionId() {
    verifyNotCompressed();
    return serverRatifiedVersionId;
  }

  public Identifier getEditKey() {
    verifyNotCompressed();
    return editKey;
  }

  public int getEditKeyFingerprint() {
    verifyNotCompressed();
    return editKeyFingerprint;
  }

  public List getRequestVersions() {
    verifyNotCompressed();
    return Collections.unmodifiableList(requestVersions);
  }

  /**
   * Snapshots the version's id, sequence, parent and author at call time. Entries keep call order,
   * and adding the same version twice adds two entries.
   */
  public void addRequestVersion(VersionEntity version) {
    verifyNotCompressed();
    Identifier versionId = version.getId();
    int sequence = version.getSequence();
    Identifier parentId = version.getParentId();
    Identifier authorId = version.getAuthorId();
    requestVersions.add(new RatifyRequestVersion(versionId, sequence, parentId, authorId));
  }

  /**
   * Each identifier is turned into its index with idMap.getIndex, and each entry is replaced in
   * place. For two versions the list ends up as two compressed entries with four ints each. The
   * state flag and edit key fields change only after the loop, and the local editKeyIndex shadows
   * the field until the last line.
   */
  public void compress(IdentifierMap idMap) {
    verifyNotCompressed();
    int editKeyIndex = idMap.getIndex(editKey);
    for (int i = 0; i < requestVersions.size(); i++) {
      RatifyRequestVersion requestVersion = (RatifyRequestVersion)requestVersions.get(i);
      int versionIndex = idMap.getIndex(requestVersion.getVersionId());
      int sequence = requestVersion.getSequenceNumber();
      int parentIndex = idMap.getIndex(requestVersion.getParentId());
      int authorIndex = idMap.getIndex(requestVersion.getAuthorId());
      requestVersions.set(i, new RatifyRequestVersionCompressed(versionIndex, sequence, parentIndex, authorIndex));
    }
    isCompressed = true;
    editKey = null;
    this.editKeyIndex = editKeyIndex;
  }

  /**
   * Reverses compress using idMap.getId and restores the edit key. Each entry is cast to the
   * compressed type, so any other entry type fails with a ClassCastException. The index is reset
   * to -1 afterwards.
   */
  public void decompress(IdentifierMap idMap) throws MalformedDataException {
    verifyCompressed();
    Identifier editKey = idMap.getId(editKeyIndex);
    for (int i = 0; i < requestVersions.size(); i++) {
      RatifyRequestVersionCompressed requestVersion = (RatifyRequestVersionCompressed)requestVersions.get(i);
      Identifier versionId = idMap.getId(requestVersion.getVersionIndex());
      int sequence = requestVersion.getSequenceNumber();
      Identifier parentId = idMap.getId(requestVersion.getParentIndex());
      Identifier authorId = idMap.getId(requestVersion.getAuthorIndex());
      requestVersions.set(i, new RatifyRequestVersion(versionId, sequence, parentId, authorId));
    }
    isCompressed = false;
    this.editKey = editKey;
    editKeyIndex = -1;
  }

  /**
   * Works in either state. The edit key shows as its index when compressed, for example "{editKey
   * 3.F}", and each version is logged by index or by id to match.
   */
  public void log(Logger logger, Priority priority) {
    String editKeyString = isCompressed ? Integer.toString(editKeyIndex) : editKey == null ? "null" : editKey
     .toString();
    String infoString = "   Request     doc " + documentId + " " + "{editKey " + editKeyString
     + "." + editKeyFingerprint + "}";
    logger.log(priority, infoString);
    for (Iterator i = requestVersions.iterator(); i.hasNext(); ) {
      Object entry = i.next();
      if (entry instanceof RatifyRequestVersionCompressed) {
        RatifyRequestVersionCompressed compressedVersion = (RatifyRequestVersionCompressed)entry;
        logger.log(priority, "      version " + compressedVersion.getVersionIndex() + "." + compressedVersion
         .getSequenceNumber() + " parent " + compressedVersion.getParentIndex() + " author " + compressedVersion
         .getAuthorIndex());
        continue;
      }
      RatifyRequestVersion requestVersion = (RatifyRequestVersion)entry;
      requestVersion.log(logger, priority, documentId);
    }
  }

  public String toLogString() {
    return RemotableTypes.getTypeName(getMarshalingType());
  }

  /**
   * Guards marshal and decompress.
   */
  private void verifyCompressed() {
    Verify.state(isCompressed, "RatifyRequestDocument must be compressed before operation can be performed");
  }

  /**
   * Guards the getters, addRequestVersion and compress.
   */
  private void verifyNotCompressed() {
    Verify.state(!isCompressed, "RatifyRequestDocument must be decompressed before operation can be performed");
  }

}
