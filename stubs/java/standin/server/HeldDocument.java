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
import java.util.Objects;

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
        // a fingerprint the client does not hold yet (-1 changed, -2 unknown) starts at 1
        editKeyFingerprint = Math.max(first.getEditKeyFingerprint(), 1);
        masterId = first.getMasterId();
        serverRatifiedVersionId = first.getServerRatifiedVersionId();
    }

    /**
     * Takes in the versions, file activity and changed edit key the client sent; the newest version
     * sent becomes the ratified one.
     */
    void merge(DocumentUpdate update)
    {
        if (update.getMasterId() != null)
            masterId = update.getMasterId();
        // a key the client changed comes with fingerprint -1; a new key gets a new fingerprint, which
        // the other machines' polls see
        if (update.getEditKeyFingerprint() == -1 && !Objects.equals(editKey, update.getEditKey()))
        {
            editKey = update.getEditKey();
            editKeyFingerprint++;
        }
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
        // a machine's activity on its newest version is kept, also among those sent together, in
        // any order; only activity not held yet is new
        Map accepted = new LinkedHashMap();
        for (Iterator i = update.getFileActivityUpdates().iterator(); i.hasNext();)
        {
            FileActivityUpdate activity = (FileActivityUpdate) i.next();
            activityGenerationNumber = Math.max(activityGenerationNumber, activity.getGenerationNumber());
            HeldActivity held = (HeldActivity) activitiesByMachine.get(activity.getMachineId());
            FileActivityUpdate sentWith = (FileActivityUpdate) accepted.get(activity.getMachineId());
            if ((held == null || sequenceOf(held.sent.getVersionId()) <= sequenceOf(activity.getVersionId()) && !held.isSameAs(activity))
                && (sentWith == null || sequenceOf(sentWith.getVersionId()) <= sequenceOf(activity.getVersionId())))
                accepted.put(activity.getMachineId(), activity);
        }
        activityGenerationNumber = Math.max(activityGenerationNumber, update.getFileActivityGenerationNumber());
        // new activity makes a new generation (the first is 1), so the machines up to date settle
        if (!accepted.isEmpty() || activityGenerationNumber < 1)
            activityGenerationNumber++;
        for (Iterator i = accepted.values().iterator(); i.hasNext();)
        {
            FileActivityUpdate activity = (FileActivityUpdate) i.next();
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

        boolean isSameAs(FileActivityUpdate activity)
        {
            return sent.getVersionId().equals(activity.getVersionId()) && sent.getActivityType() == activity.getActivityType()
                && sent.getActivityTimestamp() == activity.getActivityTimestamp();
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
