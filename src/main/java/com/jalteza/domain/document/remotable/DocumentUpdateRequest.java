/*
 * Builds an authenticated request from one machine that carries document updates keyed by document
 * id, together with a default edit key. The superclass handles the machine id and authentication
 * on both the building and unmarshaling paths, and its fields precede this class's fields on the
 * wire. addDocument keeps documents in a LinkedHashMap and inserts each document's master before
 * the document itself, so masters come first in the marshaled list and in getDocumentUpdates.
 * addVersion and addFileActivities route entities through addDocument.
 */
package com.jalteza.domain.document.remotable;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileActivityEntity;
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

/**
 *
 * Authenticated request from a machine carrying document updates,
 * keyed by document id.
 *
 *
 */
public class DocumentUpdateRequest
    extends AuthenticatedRemotable
    implements Remotable
{
    public static final RemotableFactory FACTORY =
        new RemotableFactoryImpl(-41) {
            public Remotable unmarshal(Unmarshaler unmarshaler)
                throws IOException {
                return new DocumentUpdateRequest(unmarshaler);
            }
        };

    private final Identifier defaultEditKey;
    /**
     * Insertion-ordered, so marshal writes documents in the order addDocument first stored them.
     */
    private final Map documentUpdateMap;

    public DocumentUpdateRequest(KeyManager keyManager, MachineEntity machine, Identifier defaultEditKey)
        throws ApplicationException
    {
        // machine.getId() is dereferenced before any check, so a null machine fails with a
        // NullPointerException.
        super(machine.getId(), keyManager);
        this.defaultEditKey = defaultEditKey;
        this.documentUpdateMap = new LinkedHashMap();
    }

    /**
     * Reads the superclass part first, then the fields in the order marshal writes them.
     */
    protected DocumentUpdateRequest(Unmarshaler unmarshaler)
        throws IOException
    {
        super(unmarshaler);

        this.defaultEditKey = unmarshaler.readIdentifier();
        List documentUpdates = unmarshaler.readList();
        // Keeps the received list order, so the master-before-dependent order survives a round
        // trip.
        this.documentUpdateMap = new LinkedHashMap(documentUpdates.size());
        for (Iterator i = documentUpdates.iterator(); i.hasNext(); ) {
            DocumentUpdate documentUpdate = (DocumentUpdate) i.next();
            this.documentUpdateMap.put(documentUpdate.getDocumentId(), documentUpdate);
        }
    }

    public void marshal(Marshaler marshaler)
        throws IOException
    {
        // Superclass data must be written first to match the stream constructor.
        super.marshal(marshaler);

        marshaler.writeIdentifier(defaultEditKey);
        marshaler.writeList(this.documentUpdateMap.values());
    }

    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }

    /**
     * Recurses up the master chain before inserting this document. For a chain where A is the
     * master of B, adding B stores A and then B. An update that already exists is reused rather
     * than replaced, but the chain is still walked on every call. No generation number check is
     * made here.
     */
    public DocumentUpdate addDocument(DocumentEntity document)
    {
        Verify.argumentNotNull(document);

        if (!document.isMaster()) {
            // Add the master document first, so it precedes this one.
            addDocument(document.getMaster());
        }

        Identifier documentId = document.getId();
        DocumentUpdate documentUpdate = (DocumentUpdate)this.documentUpdateMap.get(documentId);
        if (documentUpdate == null) {
            documentUpdate = new DocumentUpdate(document);
            this.documentUpdateMap.put(documentId, documentUpdate);
        }

        return documentUpdate;
    }

    public void addVersion(VersionEntity unratifiedVersion)
    {
        Verify.argumentNotNull(unratifiedVersion);
        // Rejects a version the server has already ratified; a repeat of an unratified version is
        // ignored by DocumentUpdate.addVersion, whose result is dropped here.
        Verify.argument(!unratifiedVersion.isRatifiedByServer(), "unratifiedVersion has already been ratified");

        DocumentUpdate documentUpdate = addDocument(unratifiedVersion.getDocument());
        documentUpdate.addVersion(unratifiedVersion);
    }

    /**
     * Each activity goes through addDocument, so its document and that document's masters are
     * added if absent; an exception part way through leaves earlier activities in place.
     */
    public void addFileActivities(List fileActivities)
    {
        Verify.argumentNotNull(fileActivities);
        for (Iterator i = fileActivities.iterator(); i.hasNext(); ) {
            FileActivityEntity fileActivity = (FileActivityEntity)i.next();
            DocumentUpdate documentUpdate = addDocument(fileActivity.getDocument());
            documentUpdate.addFileActivity(fileActivity);
        }
    }

    public boolean containsUpdateFor(DocumentEntity document)
    {
        Verify.argumentNotNull(document);
        return this.documentUpdateMap.containsKey(document.getId());
    }

    // ------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------
    public Identifier getDefaultEditKey()
    {
        return this.defaultEditKey;
    }

    public DocumentUpdate getDocumentUpdate(Identifier documentId)
    {
        Verify.argumentNotNull(documentId);
        return (DocumentUpdate)this.documentUpdateMap.get(documentId);
    }

    public Collection getDocumentUpdates()
    {
        return Collections.unmodifiableCollection(this.documentUpdateMap.values());
    }

    public Set getDocumentIds()
    {
        return Collections.unmodifiableSet(this.documentUpdateMap.keySet());
    }

    /**
     * Labels the request by the machine's label when one is given, otherwise by the sender machine
     * id held by the superclass.
     */
    public void log(Logger logger, Priority priority, MachineEntity machine)
    {
        String machineStr;
        if (machine != null && machine.getLabel() != null) {
            machineStr = machine.getLabel();
        } else {
            machineStr = this.getMachineId().toString();
        }
        logger.log(priority, "Document update request from machine " + machineStr +
                             ", defaultEditKey=" + this.defaultEditKey +
                             ", " + this.documentUpdateMap.size() + " documents");
        for (Iterator i = this.documentUpdateMap.values().iterator(); i.hasNext(); ) {
            DocumentUpdate documentUpdate = (DocumentUpdate)i.next();
            documentUpdate.log(logger, priority);
        }
    }

    public String toLogString()
    {
        String s;
        if (this.documentUpdateMap == null) {
            s = "null";
        } else {
            s = "[" + this.documentUpdateMap.size() + " documents]";
        }

        // Reports only the document count, prefixed by the superclass's own log string.
        return "DocumentUpdateRequest " + toSuperLogString() +
               " documentUpdateMap=" + s;
    }
}
