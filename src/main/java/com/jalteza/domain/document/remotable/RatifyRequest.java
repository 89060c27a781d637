/*
 * Collects, for one machine, the unratified versions of its documents that are to be ratified,
 * with one RatifyRequestDocument per document id. On the wire, each document's identifiers are
 * replaced by indexes into a shared IdentifierMap. Marshal compresses every document against that
 * map and writes the map, the optional default edit key index and the documents. It then
 * decompresses the documents so this object stays usable. The unmarshaling constructor reads the
 * same sequence and decompresses each document before keying it by id. Superclass data is always
 * written and read first.
 */
package com.jalteza.domain.document.remotable;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.AuthenticatedRemotable;
import com.jalteza.infrastructure.security.KeyManager;
import com.jalteza.util.Verify;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class RatifyRequest extends AuthenticatedRemotable implements Remotable {

  public static final RemotableFactory FACTORY = new RemotableFactoryImpl(-17) {

      public Remotable unmarshal(Unmarshaler in) throws IOException {
        return new RatifyRequest(in);
      }

    };

  //
  // new instance fields
  //
  private final IdentifierMap idMap;

  /**
   * May be null. On the wire it travels as a list holding either nothing or its single index in
   * idMap.
   */
  private final Identifier defaultEditKey;

  /**
   * Keyed by document id and ordered by insertion, so marshaling and logging both follow the order
   * in which documents were first added.
   */
  private final Map requestDocumentMap;

  /**
   * The identifier map starts empty and is filled only when marshal compresses the documents.
   */
  public RatifyRequest(KeyManager keyManager, MachineEntity machine, Identifier defaultEditKey)
   throws ApplicationException {
    super(machine.getId(), keyManager);
    idMap = new IdentifierMap();
    this.defaultEditKey = defaultEditKey;
    requestDocumentMap = new LinkedHashMap();
  }

  /**
   * Reads in exactly the order marshal writes: superclass data, identifier map, edit key list,
   * documents. A null or empty edit key list gives a null default edit key. Each document arrives
   * compressed and must be decompressed before getDocumentId, which rejects the compressed state.
   */
  protected RatifyRequest(Unmarshaler in) throws IOException {
    super(in);
    idMap = (IdentifierMap)in.readObject(IdentifierMap.FACTORY);
    List editKeyIndexList = in.readList();
    if (editKeyIndexList != null && editKeyIndexList.size() > 0) {
      int editKeyIndex = ((Integer)editKeyIndexList.get(0)).intValue();
      defaultEditKey = idMap.getId(editKeyIndex);
    } else {
      defaultEditKey = null;
    }

    List requestDocumentList = in.readList();
    requestDocumentMap = new LinkedHashMap(requestDocumentList.size());
    for (Iterator i = requestDocumentList.iterator(); i.hasNext(); ) {
      RatifyRequestDocument requestDocument = (RatifyRequestDocument)i.next();
      requestDocument.decompress(idMap);
      requestDocumentMap.put(requestDocument.getDocumentId(), requestDocument);
    }

  }

  /**
   * The default edit key index is taken first. Each document is then compressed, which adds its
   * identifiers to idMap. The map is written before the documents because the reader needs it to
   * decompress them. The final loop restores every document to decompressed form so that getters
   * and addRequestVersion work again.
   */
  public void marshal(Marshaler out) throws IOException {
    super.marshal(out);
    List editKeyIndexList = null;
    if (defaultEditKey != null) {
      int editKeyIndex = idMap.getIndex(defaultEditKey);
      editKeyIndexList = Collections.singletonList(new Integer(editKeyIndex));
    }
    Collection requestDocumentList = requestDocumentMap.values();

    Iterator i;
    for (i = requestDocumentList.iterator(); i.hasNext(); ) {
      RatifyRequestDocument requestDocument = (RatifyRequestDocument)i.next();
      requestDocument.compress(idMap);
    }

    out.writeObject(idMap);
    out.writeList(editKeyIndexList);
    out.writeList(requestDocumentList);

    for (i = requestDocumentList.iterator(); i.hasNext(); ) {
      RatifyRequestDocument requestDocument = (RatifyRequestDocument)i.next();
      requestDocument.decompress(idMap);
    }

  }

  public int getMarshalingType() {
    return FACTORY.getMarshalingType();
  }

  /**
   * Add an unratified version to the ratify request.
   */
  public void addUnratified(DocumentEntity document, VersionEntity unratifiedVersion) {
    // All three checks run before the map is touched, so a rejected version leaves the request
    // unchanged. The document entry is then found or created by the overload, and the version is
    // appended to it.
    Verify.argument(unratifiedVersion != null, "unratifiedVersion cannot be null");
    Verify.argument(unratifiedVersion.getDocumentId().equals(document.getId()),
     "unratifiedVersion is not a version of the document");
    Verify.argument(!unratifiedVersion.isRatifiedByServer(), "unratifiedVersion has already been ratified");

    RatifyRequestDocument requestDocument = addUnratified(document);
    requestDocument.addRequestVersion(unratifiedVersion);
  }

  public Identifier getDefaultEditKey() {
    return defaultEditKey;
  }

  /**
   * Returns null when no document with that id has been added.
   */
  public RatifyRequestDocument getRequestDocument(Identifier documentId) {
    assert requestDocumentMap != null;
    return (RatifyRequestDocument)requestDocumentMap.get(documentId);
  }

  /**
   * These are read-only views backed by the map, so documents added later show up in them.
   */
  public Collection getRequestDocuments() {
    assert requestDocumentMap != null;
    return Collections.unmodifiableCollection(requestDocumentMap.values());
  }

  public Set getRequestDocumentIds() {
    assert requestDocumentMap != null;
    return Collections.unmodifiableSet(requestDocumentMap.keySet());
  }

  /**
   * Repeated calls with the same document id return the first entry. Its edit key, fingerprint and
   * ratified version id stay as captured on that first call.
   */
  public RatifyRequestDocument addUnratified(DocumentEntity document) {
    Verify.argument(document != null, "document cannot be null");
    Identifier documentId = document.getId();
    RatifyRequestDocument requestDocument = (RatifyRequestDocument)requestDocumentMap.get(documentId);
    if (requestDocument == null) {
      requestDocument = new RatifyRequestDocument(document);
      requestDocumentMap.put(documentId, requestDocument);
    }
    return requestDocument;
  }

  /**
   * Uses the machine's label when there is one and otherwise this request's machine id. With one
   * document it logs "Ratifying 1 document for machine X", followed by that document's own lines.
   */
  public void log(Logger logger, Priority priority, MachineEntity machine) {
    String machineString = (machine != null && machine.getLabel() != null) ? machine.getLabel() : getMachineId()
     .toString();
    StringBuffer infoMessage = new StringBuffer("Ratifying ");
    infoMessage.append(requestDocumentMap.size()).append(requestDocumentMap.size() == 1 ? " document" : " documents");
    infoMessage.append(" for machine ").append(machineString);
    logger.log(priority, infoMessage.toString());
    for (Iterator i = requestDocumentMap.values().iterator(); i.hasNext(); ) {
      RatifyRequestDocument requestDocument = (RatifyRequestDocument)i.next();
      requestDocument.log(logger, priority);
    }
  }

  /**
   * Reports only the document count, for example "[2 documents]", and not the documents
   * themselves.
   */
  public String toLogString() {
    String requestDocumentMapString = (requestDocumentMap == null) ? "null" : "[" + requestDocumentMap.size()
     + " documents]";
    return "RatifyRequest " + super.toSuperLogString() + " " + "requestDocumentMap" + "=" + requestDocumentMapString;
  }

}
