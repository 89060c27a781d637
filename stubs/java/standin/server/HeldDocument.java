/*
 * Stand-in for the global server (not the program's code): what the ratification part holds for
 * one document, built from the DocumentUpdates it was sent. It goes back on the wire in
 * DocumentUpdate's own form (same marshaling type, same field order), so the program reads it with
 * its own DocumentUpdate class.
 */
package standin.server;

import com.jalteza.domain.document.remotable.DocumentUpdate;
import com.jalteza.domain.document.remotable.FileActivityUpdate;
import com.jalteza.domain.document.remotable.VersionUpdate;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class HeldDocument implements Remotable
{
    final Identifier documentId;
    Identifier editKey;
    int editKeyFingerprint;
    Identifier masterId;
    Identifier serverRatifiedVersionId;
    final List versions = new ArrayList();
    final Map versionsById = new LinkedHashMap();
    int activityGenerationNumber;
    /** one current activity per machine, as the client keeps one server activity per document and machine */
    final Map activitiesByMachine = new LinkedHashMap();

    HeldDocument(DocumentUpdate first, Identifier defaultEditKey)
    {
        documentId = first.getDocumentId();
        editKey = first.getEditKey() != null ? first.getEditKey() : defaultEditKey;
        editKeyFingerprint = first.getEditKeyFingerprint();
        masterId = first.getMasterId();
        serverRatifiedVersionId = first.getServerRatifiedVersionId();
    }

    /** Takes in the versions and file activity the client sent; the newest version sent becomes the ratified one. */
    void merge(DocumentUpdate update)
    {
        if (update.getMasterId() != null)
            masterId = update.getMasterId();
        for (Iterator i = update.getVersionUpdates().iterator(); i.hasNext();)
        {
            VersionUpdate version = (VersionUpdate) i.next();
            if (!versionsById.containsKey(version.getVersionId()))
            {
                versionsById.put(version.getVersionId(), version);
                versions.add(version);
                serverRatifiedVersionId = version.getVersionId();
            }
        }
        for (Iterator i = update.getFileActivityUpdates().iterator(); i.hasNext();)
            activityGenerationNumber = Math.max(activityGenerationNumber, ((FileActivityUpdate) i.next()).getGenerationNumber());
        // each accepted update is a new generation, so the number the client gets back is positive and rises
        activityGenerationNumber = Math.max(activityGenerationNumber, update.getFileActivityGenerationNumber()) + 1;
        // the activities sent are accepted into that generation; a machine's activity on its newest version is kept
        for (Iterator i = update.getFileActivityUpdates().iterator(); i.hasNext();)
        {
            FileActivityUpdate activity = (FileActivityUpdate) i.next();
            HeldActivity held = (HeldActivity) activitiesByMachine.get(activity.getMachineId());
            if (held == null || sequenceOf(held.sent.getVersionId()) <= sequenceOf(activity.getVersionId()))
                activitiesByMachine.put(activity.getMachineId(), new HeldActivity(activity, activityGenerationNumber));
        }
    }

    /** The sequence of a version sent for this document; 0 for one never sent. */
    private int sequenceOf(Identifier versionId)
    {
        VersionUpdate version = (VersionUpdate) versionsById.get(versionId);
        return version == null ? 0 : version.getVersionSequence();
    }

    /** A file activity as the server keeps it: the client's, in the generation that accepted it; on the wire in FileActivityUpdate's form. */
    static class HeldActivity implements Remotable
    {
        private final FileActivityUpdate sent;
        private final int generationNumber;

        HeldActivity(FileActivityUpdate sent, int generationNumber)
        {
            this.sent = sent;
            this.generationNumber = generationNumber;
        }

        public void marshal(Marshaler marshaler) throws IOException
        {
            marshaler.writeIdentifier(sent.getMachineId());
            marshaler.writeIdentifier(sent.getIdentityId());
            marshaler.writeIdentifier(sent.getVersionId());
            marshaler.writeInt(sent.getActivityType());
            marshaler.writeLong(sent.getActivityTimestamp());
            marshaler.writeInt(generationNumber);
        }

        public int getMarshalingType()
        {
            return FileActivityUpdate.FACTORY.getMarshalingType();
        }

        public String toLogString()
        {
            return "HeldActivity " + sent.getVersionId() + " generation=" + generationNumber;
        }
    }

    public void marshal(Marshaler marshaler) throws IOException
    {
        marshaler.writeIdentifier(documentId);
        marshaler.writeIdentifier(editKey);
        marshaler.writeInt(editKeyFingerprint);
        marshaler.writeIdentifier(masterId);
        marshaler.writeIdentifier(serverRatifiedVersionId);
        marshaler.writeList(versions);
        marshaler.writeInt(activityGenerationNumber);
        marshaler.writeList(new ArrayList(activitiesByMachine.values()));
    }

    public int getMarshalingType()
    {
        return DocumentUpdate.FACTORY.getMarshalingType();
    }

    public String toLogString()
    {
        return "HeldDocument " + documentId + " ratified=" + serverRatifiedVersionId + " versions=" + versions.size();
    }
}
