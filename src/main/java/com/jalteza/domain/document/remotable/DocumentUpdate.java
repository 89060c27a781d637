/*
 * Carries one document's pending changes across the wire: a snapshot of the document's identifiers
 * and edit key taken at construction, plus the version updates and file activity updates added
 * afterwards. Callers build it from a DocumentEntity, then call addVersion and addFileActivity,
 * which also refresh the ratified version id and the activity generation number from the entity's
 * current document. marshal writes the fields in a fixed order that the private unmarshaling
 * constructor, reached through FACTORY, reads back. The set of version ids is never sent; it is
 * rebuilt from the received version updates, so duplicate detection and lookups work on both
 * sides.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 *
 * A DocumentUpdate object encapsulates information about a document.
 *
 *
 */
public class DocumentUpdate
    implements Remotable
{
    /**
     * Ties this class to its wire type code and rebuilds received instances through the private
     * stream constructor.
     */
    public static final RemotableFactory FACTORY =
        new RemotableFactoryImpl(-43) {
            public Remotable unmarshal(Unmarshaler unmarshaler)
                throws IOException {
                return new DocumentUpdate(unmarshaler);
            }
        };

    private final Identifier documentId;
    private final Identifier editKey;
    private final int editKeyFingerprint;
    private final Identifier masterId;
    private Identifier serverRatifiedVersionId;
    /**
     * Version updates in the order they were added, or in sequence order after sortVersions.
     */
    private final List versionUpdates;
    /**
     * Mirrors the version ids of versionUpdates so addVersion can reject a version it already
     * holds without scanning the list.
     */
    private final Set versionIds;
    /**
     * Overwritten by each addFileActivity call, so it holds the value from the document of the
     * latest activity added, or the construction value if none was added.
     */
    private int fileActivityGenerationNumber;
    /**
     * Holds one FileActivityUpdate per key; a second activity under the same key replaces the
     * first, and only the values are marshaled.
     */
    private final Map fileActivityUpdateMap;

    /**
     * Copies the document's fields at this moment; later changes to the entity reach this object
     * only through addVersion and addFileActivity. Both collections start empty.
     */
    public DocumentUpdate(DocumentEntity document)
    {
        Verify.argumentNotNull(document);
        this.documentId = document.getId();
        this.editKey = document.getEditKey();
        this.editKeyFingerprint = document.getEditKeyFingerprint();
        this.masterId = document.getMasterId();
        this.serverRatifiedVersionId = document.getServerRatifiedVersionId();
        this.versionUpdates = new ArrayList();
        this.versionIds = new HashSet();
        this.fileActivityGenerationNumber = document.getActivityGenerationNumber();
        this.fileActivityUpdateMap = new HashMap();
        assert this.documentId != null;
    }

    /**
     * Reads fields in exactly the order marshal writes them; changing one side without the other
     * misaligns every later read.
     */
    private DocumentUpdate(Unmarshaler unmarshaler)
        throws IOException
    {
        Verify.argumentNotNull(unmarshaler);

        this.documentId = unmarshaler.readIdentifier();
        this.editKey = unmarshaler.readIdentifier();
        this.editKeyFingerprint = unmarshaler.readInt();
        this.masterId = unmarshaler.readIdentifier();
        this.serverRatifiedVersionId = unmarshaler.readIdentifier();

        this.versionUpdates = unmarshaler.readList();
        // Rebuilds the duplicate-check set, which is not part of the wire format, from the
        // received updates.
        this.versionIds = new HashSet(versionUpdates.size());
        for (int i = 0; i < versionUpdates.size(); i++) {
            VersionUpdate versionUpdate = (VersionUpdate)versionUpdates.get(i);
            this.versionIds.add(versionUpdate.getVersionId());
        }

        this.fileActivityGenerationNumber = unmarshaler.readInt();
        List fileActivityUpdates = unmarshaler.readList();
        // After unmarshaling, activities are keyed by their version id, which is what
        // getFileActivityUpdate looks up; two received activities with the same version id leave
        // only the later one.
        this.fileActivityUpdateMap = new HashMap(fileActivityUpdates.size());
        for (Iterator i = fileActivityUpdates.iterator(); i.hasNext(); ) {
            FileActivityUpdate fileActivityUpdate = (FileActivityUpdate)i.next();
            this.fileActivityUpdateMap.put(fileActivityUpdate.getVersionId(), fileActivityUpdate);
        }
    }

    /**
     * Write order must match the stream constructor; the activity list comes from the map's
     * values, so its order follows the map's iteration, not the order in which activities were
     * added.
     */
    public void marshal(Marshaler marshaler)
        throws IOException
    {
        Verify.argumentNotNull(marshaler);

        marshaler.writeIdentifier(documentId);
        marshaler.writeIdentifier(editKey);
        marshaler.writeInt(editKeyFingerprint);
        marshaler.writeIdentifier(masterId);
        marshaler.writeIdentifier(serverRatifiedVersionId);
        marshaler.writeList(versionUpdates);
        marshaler.writeInt(fileActivityGenerationNumber);  // last or only updated FileActivityGenerationNumber in document
        marshaler.writeList(fileActivityUpdateMap.values());
    }

    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }

    /**
     * Takes the generation number from the activity's document rather than the snapshot taken at
     * construction, so the last activity added decides the value sent. The activity is stored
     * under its own id; adding the same id again replaces the stored update.
     */
    public void addFileActivity(FileActivityEntity fileActivity)
    {
        Verify.argumentNotNull(fileActivity);

        // Update document field.
        this.fileActivityGenerationNumber = fileActivity.getDocument().getActivityGenerationNumber();
        fileActivityUpdateMap.put(fileActivity.getId(), new FileActivityUpdate(fileActivity));
    }


    /**
     * Returns false and changes nothing when a version with the same id was already added;
     * otherwise it records the id, refreshes the ratified version id from the version's document
     * and appends the update. Example: adding versions 1, 2, 1 gives two updates and returns true,
     * true, false.
     */
    public boolean addVersion(VersionEntity version)
    {
        Verify.argumentNotNull(version);

        boolean wasAdded = versionIds.add(version.getId());
        if (wasAdded) {
            // Update document field.
            this.serverRatifiedVersionId = version.getDocument().getServerRatifiedVersionId();
            // Only add version when it is not added, it is possible to add the same version more than once.
            versionUpdates.add(new VersionUpdate(version));
        }
        return wasAdded;
    }

    /**
     * Answers from the id set, which covers versions added locally and those received, but not
     * file activities.
     */
    public boolean containsUpdateFor(Identifier versionId)
    {
        Verify.argumentNotNull(versionId);

        return this.versionIds.contains(versionId);
    }

    // ------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------
    public Identifier getDocumentId()
    {
        return this.documentId;
    }

    public Identifier getEditKey()
    {
        return this.editKey;
    }

    public int getEditKeyFingerprint()
    {
        return this.editKeyFingerprint;
    }

    public Identifier getMasterId()
    {
        return this.masterId;
    }

    public Identifier getServerRatifiedVersionId()
    {
        return this.serverRatifiedVersionId;
    }

    /**
     * Read-only view over the live list: later addVersion or sortVersions calls show through it,
     * but callers cannot modify it.
     */
    public List getVersionUpdates()
    {
        return Collections.unmodifiableList(this.versionUpdates);
    }

    public int getFileActivityGenerationNumber()
    {
        return this.fileActivityGenerationNumber;
    }

    public Collection getFileActivityUpdates()
    {
        return Collections.unmodifiableCollection(this.fileActivityUpdateMap.values());
    }

    /**
     * Returns null when no activity is stored under that key.
     */
    public FileActivityUpdate getFileActivityUpdate(Identifier versionId)
    {
        Verify.argumentNotNull(versionId);

        return (FileActivityUpdate)this.fileActivityUpdateMap.get(versionId);
    }

    /**
     * Sorts in place by ascending version sequence, e.g. sequences 5, 2, 9 become 2, 5, 9;
     * Collections.sort is stable, so equal sequences keep their added order.
     */
    public void sortVersions()
    {
        Collections.sort(this.versionUpdates, new Comparator() {
                public int compare(Object o1, Object o2) {
                    VersionUpdate v1 = (VersionUpdate)o1;
                    VersionUpdate v2 = (VersionUpdate)o2;
                    return (v1.getVersionSequence() - v2.getVersionSequence());
                }
            });
    }

    /**
     * Writes one header line, then delegates one line per version update, passing the document id,
     * and one per file activity.
     */
    public void log(Logger logger, Priority priority)
    {
        logger.log(priority, "   document=" + this.documentId +
                             " editKey=" + this.editKey + "." + this.editKeyFingerprint +
                             " master=" + this.masterId +
                             " serverRatifiedVersion=" + this.serverRatifiedVersionId);
        for (Iterator i = this.versionUpdates.iterator(); i.hasNext(); ) {
            VersionUpdate versionUpdate = (VersionUpdate)i.next();
            versionUpdate.log(logger, priority, this.documentId);
        }
        for (Iterator i = this.fileActivityUpdateMap.values().iterator(); i.hasNext(); ) {
            FileActivityUpdate fileActivityUpdate = (FileActivityUpdate)i.next();
            fileActivityUpdate.log(logger, priority);
        }
    }

    public String toLogString()
    {
        return RemotableTypes.getTypeName(getMarshalingType());
    }

    /**
     * Gives counts only, not contents, for short diagnostics; log prints the detail.
     */
    public String toString()
    {
        return "DocumentUpdate docId: " + documentId + " versionUpdate size: " + versionUpdates.size() + " fileActivityUpdate size: " + fileActivityUpdateMap.size();
    }
}
