/*
 * Collects the per-document updates a reply carries, with at most one DocumentUpdate per document
 * id. addVersion and addFileActivity route each entity to its document's DocumentUpdate, creating
 * it through addDocument on first use. marshal sends all of them as one list, which the private
 * stream constructor re-indexes by document id. Documents are held in a HashMap, so their order on
 * the wire is not the order in which they were added.
 */
package com.jalteza.domain.document.remotable;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileActivityEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.identifier.Identifier;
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
 *
 * Reply message in document update protocol.
 *
 *
 */
public class DocumentUpdateReply
    implements Remotable
{
    public static final RemotableFactory FACTORY =
        new RemotableFactoryImpl(-42) {
            public Remotable unmarshal(Unmarshaler unmarshaler)
                throws IOException {
                return new DocumentUpdateReply(unmarshaler);
            }
        };

    /**
     * Keyed by document id; each value's getDocumentId equals its key.
     */
    private final Map documentUpdateMap;

    public DocumentUpdateReply()
    {
        this.documentUpdateMap = new HashMap();
    }

    private DocumentUpdateReply(Unmarshaler unmarshaler)
        throws IOException
    {
        Verify.argumentNotNull(unmarshaler);

        // A received list with two updates for the same document keeps only the later one.
        List documentUpdates = unmarshaler.readList();
        this.documentUpdateMap = new HashMap(documentUpdates.size());
        for (Iterator i = documentUpdates.iterator(); i.hasNext(); ) {
            DocumentUpdate documentUpdate = (DocumentUpdate) i.next();
            this.documentUpdateMap.put(documentUpdate.getDocumentId(), documentUpdate);
        }
    }

    public void marshal(Marshaler marshaler)
        throws IOException
    {
        Verify.argumentNotNull(marshaler);

        marshaler.writeList(this.documentUpdateMap.values());
    }

    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }

    /**
     * Returns the existing update when the document is already present, without rechecking
     * anything. Only a new document must have an activity generation number above zero; otherwise
     * Verify.argument rejects it before anything is stored.
     */
    public DocumentUpdate addDocument(DocumentEntity document)
    {
        Verify.argumentNotNull(document);

        Identifier documentId = document.getId();
        DocumentUpdate documentUpdate = (DocumentUpdate)this.documentUpdateMap.get(documentId);
        if (documentUpdate == null) {
            Verify.argument(document.getActivityGenerationNumber() > 0);
            documentUpdate = new DocumentUpdate(document);
            this.documentUpdateMap.put(documentId, documentUpdate);
        }

        return documentUpdate;
    }

    /**
     * Returns false when this version was already added to its document's update; the document
     * entry is still created if it was missing.
     */
    public boolean addVersion(VersionEntity version)
    {
        Verify.argumentNotNull(version);

        DocumentUpdate documentUpdate = addDocument(version.getDocument());
        return documentUpdate.addVersion(version);
    }

    public void addFileActivity(FileActivityEntity fileActivity)
    {
        Verify.argumentNotNull(fileActivity);
        // Checked here as well because addDocument skips its check when the document is already
        // present, so an activity whose document has generation number 0 is rejected even then.
        Verify.argument(fileActivity.getDocument().getActivityGenerationNumber() > 0);

        DocumentUpdate documentUpdate = addDocument(fileActivity.getDocument());
        documentUpdate.addFileActivity(fileActivity);
    }

    /**
     * Processes the list in order; if one activity fails its checks, the activities before it stay
     * added.
     */
    public void addFileActivities(List fileActivities)
    {
        Verify.argumentNotNull(fileActivities);

        for (Iterator i = fileActivities.iterator(); i.hasNext(); ) {
            FileActivityEntity fileActivity = (FileActivityEntity)i.next();
            addFileActivity(fileActivity);
        }
    }


    public boolean containsUpdateFor(DocumentEntity document)
    {
        Verify.argumentNotNull(document);
        return this.documentUpdateMap.containsKey(document.getId());
    }

    /**
     * Matches by version id across all documents rather than looking only at the version's own
     * document.
     */
    public boolean containsUpdateFor(VersionEntity version)
    {
        Verify.argumentNotNull(version);

        return getDocumentUpdateForVersion(version.getId()) != null;
    }

    // ------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------
    public DocumentUpdate getDocumentUpdate(Identifier documentId)
    {
        Verify.argumentNotNull(documentId);

        return (DocumentUpdate)this.documentUpdateMap.get(documentId);
    }

    /**
     * Linear scan over every document update, returning the first whose version set contains the
     * id, or null; the cost grows with the number of documents.
     */
    public DocumentUpdate getDocumentUpdateForVersion(Identifier versionId)
    {
        Verify.argumentNotNull(versionId);

        for (Iterator i = this.documentUpdateMap.values().iterator(); i.hasNext(); ) {
            DocumentUpdate documentUpdate = (DocumentUpdate)i.next();
            if (documentUpdate.containsUpdateFor(versionId)) {
                return documentUpdate;
            }
        }
        return null;
    }

    /**
     * Read-only live view; updates added later show through it.
     */
    public Collection getDocumentUpdates()
    {
        return Collections.unmodifiableCollection(this.documentUpdateMap.values());
    }

    public Set getDocumentIds()
    {
        return Collections.unmodifiableSet(this.documentUpdateMap.keySet());
    }

    /**
     * Sorts each document's versions by sequence; the order of documents is unaffected.
     */
    public void sortVersions()
    {
        for (Iterator i = this.documentUpdateMap.values().iterator(); i.hasNext(); ) {
            DocumentUpdate documentUpdate = (DocumentUpdate)i.next();
            documentUpdate.sortVersions();
        }
    }

    public void log(Logger logger, Priority priority)
    {
        logger.log(priority, "Document update reply, " + this.documentUpdateMap.size() + " documents");
        for (Iterator i = this.documentUpdateMap.values().iterator(); i.hasNext(); ) {
            DocumentUpdate documentUpdate = (DocumentUpdate)i.next();
            documentUpdate.log(logger, priority);
        }
    }

    public String toLogString()
    {
        return RemotableTypes.getTypeName(getMarshalingType());
    }
}
