/*
 * Keeps one tracked file's version history in memory and converts it to and from a flat map of
 * strings. The history is made of documents and versions, each held in a map keyed by identifier,
 * plus the version that is current. A store can be built empty, copied from snapshot sets, or
 * parsed from a map whose keys are a one-letter prefix plus a list index. The create methods add a
 * new version, or a new document with its first version, and make that version current. serialize
 * keeps only the versions needed to rebuild the present state, gives each kept element a list
 * index, and writes elements as delimited strings that reference one another by those indices; the
 * map constructor reads that form back.
 */
package com.jalteza.domain.clientstore;

import com.jalteza.domain.document.documentfile.EncodingException;
import com.jalteza.infrastructure.identifier.Base64;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierFactory;
import com.jalteza.infrastructure.identifier.IdentifierImpl;
import com.jalteza.infrastructure.identifier.WindowsIdentifierFactory;
import com.jalteza.infrastructure.util.DateUtils;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This object holds the complete determined state of the TrackedFile. It includes
 * all the documents backing this file, all the versions in the document, and
 * who the author of each version is.
 */
public class FileStoreImpl implements FileStore
{
    private static final Logger logger = Logger.getLogger(FileStoreImpl.class);
    private static final char AUTHOR_PREFIX = 'A';
    private static final char CONTRIBUTOR_PREFIX = 'C';
    private static final char DOCUMENT_PREFIX = 'D';
    private static final char SERVER_PREFIX = 'S';
    private static final char VERSION_PREFIX = 'V';
    /**
     * Evaluates to the two-character key VC; it cannot collide with version keys such as V0,
     * because createList only builds prefix-plus-digit keys.
     */
    private static final String CURRENT_VERSION_KEY = VERSION_PREFIX + "" + CONTRIBUTOR_PREFIX;

    private static final String DELIMITER = "|";
    /**
     * String.split takes a regular expression, and there a bare vertical bar means alternation, so
     * the delimiter is escaped to match it literally.
     */
    private static final String REGEX = "\\" + DELIMITER;

    /**
     * Holds every known version keyed by its identifier. isTracked, pruning and all identifier
     * lookups read this map.
     */
    private Map knownVersionMap;
    private Map documentMap;
    /**
     * The version later operations continue from; it is null for an empty store until a version is
     * created or parsed.
     */
    private WritableVersionSnapshot currentVersion;

    /**
     * Supplies fresh identifiers for every version and document made by the create methods.
     */
    private IdentifierFactory factory;

    /**
     * Shared by every constructor, so it must run before any element is added; it resets both maps
     * and the current version.
     */
    private void initialize()
    {
        knownVersionMap = new HashMap();
        documentMap = new HashMap();
        currentVersion = null;
        factory = WindowsIdentifierFactory.getInstance();
    }

    /**
     * Creates an empty file store.
     */
    public FileStoreImpl()
    {
        initialize();
    }

    /**
     * Creates a copy of a file store from its documents, versions and current version.
     */
    public FileStoreImpl(Set documents, Set versions, Identifier currentVersionID)
    {
        // All three arguments are required, and the current identifier must also name a version in
        // the versions set; that is checked at the end.
        Verify.argument(documents != null);
        Verify.argument(versions != null);
        Verify.argument(currentVersionID != null);

        initialize();

        // Get all the documents in place.
        Iterator iter = documents.iterator();
        // The first pass only creates documents keyed by identifier. Because of that, later passes
        // can resolve masters and assigned documents whatever order the sets yield.
        while (iter.hasNext())
        {
            DocumentSnapshot src = (DocumentSnapshot) iter.next();
            DocumentSnapshotImpl document = new DocumentSnapshotImpl(src.getIdentifier());
            document.setRatifyingServerId(src.getRatifyingServerId());
            addDocumentInternal(document);
        }

        // Create all the version snapshots
        iter = versions.iterator();
        while (iter.hasNext())
        {
            VersionSnapshot src = (VersionSnapshot) iter.next();
            // Links of the source version are not taken over here; the passes below set them to
            // the objects held by this store.
            VersionSnapshotImpl version = new VersionSnapshotImpl(src);
            addVersionInternal(version);
        }

        // Tie the documents together
        iter = documents.iterator();
        while (iter.hasNext())
        {
            DocumentSnapshot src = (DocumentSnapshot) iter.next();
            DocumentSnapshot srcMaster = src.getMasterDocument();
            // Every source document needs a master, and that master must itself be among the
            // supplied documents, or the lookup returns null and the argument check is not met.
            Verify.argument(srcMaster != null);

            WritableDocumentSnapshot newDocument = getWritableDocumentSnapshot(src.getIdentifier());
            Verify.argument(newDocument != null);

            WritableDocumentSnapshot newMaster = getWritableDocumentSnapshot(srcMaster.getIdentifier());
            Verify.argument(newMaster != null);

            newDocument.setMasterDocument(newMaster);
        }

        // finish setting up the versions
        iter = versions.iterator();
        while (iter.hasNext())
        {
            VersionSnapshot src = (VersionSnapshot) iter.next();
            WritableVersionSnapshot newVersion = getWritableVersionSnapshot(src.getIdentifier());
            Verify.argument(newVersion != null);

            // create the assigned document for the version
            DocumentSnapshot srcDocument = src.getAssignedDocument();
            WritableDocumentSnapshot document = getWritableDocumentSnapshot(srcDocument.getIdentifier());
            newVersion.setAssignedDocument(document);

            // if there is a predecessor, create it.
            VersionSnapshot srcPredecessor = src.getPredecessor();
            // A predecessor and any contributors must also be in the versions set. A source
            // without a predecessor leaves the copy without one.
            if (srcPredecessor != null)
            {
                WritableVersionSnapshot predecessor = getWritableVersionSnapshot(srcPredecessor.getIdentifier());
                Verify.argument(predecessor != null);
                newVersion.setPredecessor(predecessor);
            }

            // if there are any contributors on the version, add them.
            Collection contributorList = src.getContributors();
            Iterator anotherIter = contributorList.iterator();
            while (anotherIter.hasNext())
            {
                VersionSnapshot srcTempVersion = (VersionSnapshot) anotherIter.next();
                WritableVersionSnapshot contributor = getWritableVersionSnapshot(srcTempVersion.getIdentifier());
                Verify.argument(contributor != null);
                newVersion.addContributor(contributor);
            }
        }

        // Set last, once every version exists, so the identifier can be checked against the full
        // set.
        currentVersion = getWritableVersionSnapshot(currentVersionID);
        Verify.argument(currentVersion != null);
    }
    
    /**
     * Creates a FileStore using the parsed elements of the File Store element.
     * 
     * @param elements The elements to be parsed.
     */
    public FileStoreImpl(Map elements) throws FileStoreException
    {
        initialize();

        // Parse the Elements
        List serverList = createList(SERVER_PREFIX, elements, 0);
        // These four lists end at the first missing index. For example, keys V0, V1 and V3 give a
        // list of two versions, and V3 is never read.
        List authorList = createList(AUTHOR_PREFIX, elements, 0);
        List documentList = createList(DOCUMENT_PREFIX, elements, 0);
        List versionList = createList(VERSION_PREFIX, elements, 0);
        // Contributor keys are optional per version, so this list is read to exactly the version
        // count, with a null for each missing key, which keeps entry i aligned with version i.
        List contributorList = createList(CONTRIBUTOR_PREFIX, elements, versionList.size());
        // With no documents or no versions the store stays empty, untracked and without a current
        // version, and the VC key is not read at all.
        if (documentList.size() == 0 || versionList.size() == 0)
            // A valid state, for now.
            return;

        // Check for current Version
        int currentVersionIndex = parseCurrentVersionIndex(elements);

        // Create Documents
        createDocumentSnapshots(documentList, serverList);

        // Create Versions
        createVersionSnapshots(versionList, documentList, authorList, serverList, contributorList, currentVersionIndex);
    }

    /**
     * Builds documents in two passes. All are created and keyed first, so a master index that
     * points further down the list, such as D0 naming master 2, can be resolved in the second
     * pass. A server or master index that is out of range or lands on a null entry raises
     * FileStoreException through getListElement.
     */
    private void createDocumentSnapshots(List documentList, List serverList) throws FileStoreException
    {
        // Create the DocumentSnapshots
        for (int i = 0; i < documentList.size(); i++)
        {
            DocumentElementData data = (DocumentElementData) documentList.get(i);
            DocumentSnapshotImpl document = new DocumentSnapshotImpl(data.getIdentifier());
            addDocumentInternal(document);
        }

        // Link the DocumentSnapshots
        for (int i = 0; i < documentList.size(); i++)
        {
            DocumentElementData data = (DocumentElementData) documentList.get(i);
            DocumentSnapshotImpl document = (DocumentSnapshotImpl) documentMap.get(data.getIdentifier());

            // Set Server
            ServerElementData serverData = (ServerElementData) getListElement(serverList, SERVER_PREFIX, data.getServerIndex());
            document.setRatifyingServerId(serverData.getIdentifier());

            // Set Master
            DocumentElementData masterDoc = (DocumentElementData) getListElement(documentList, DOCUMENT_PREFIX, data.getMasterIndex());
            document.setMasterDocument((WritableDocumentSnapshot) documentMap.get(masterDoc.getIdentifier()));
        }
    }

    /**
     * Mirrors createDocumentSnapshots: versions and their authors are created first, then linked
     * by index to documents, predecessors and contributors. documentMap must already be filled,
     * since assigned documents are looked up there.
     */
    private void createVersionSnapshots(List versionList, List documentList, List authorList, List serverList, List contributorList, int currentVersionIndex) throws FileStoreException
    {
        // Create the VersionSnapshots
        for (int i = 0; i < versionList.size(); i++)
        {
            VersionElementData data = (VersionElementData) versionList.get(i);
            
            // Create Author
            AuthorElementData authorData = (AuthorElementData) getListElement(authorList, AUTHOR_PREFIX, data.getAuthorIndex());
            ServerElementData serverData = (ServerElementData) getListElement(serverList, SERVER_PREFIX, authorData.getServerIndex());
            IdentitySnapshot author = new IdentitySnapshotImpl(authorData.getIdentifier(), serverData.getIdentifier());

            // Add the Version
            VersionSnapshotImpl version = new VersionSnapshotImpl(
                    data.getIdentifier(), data.isRatified(), data.getSequenceNumber(), author, data.getTimestamp());
            addVersionInternal(version);

            // Detect Current Version
            if ( i == currentVersionIndex)
                // Set Current Version
                currentVersion = version;
        }

        // Validate Current Version
        verifyArgument(currentVersion != null, "Could not identify currentVersion");

        // Link the VersionSnapshots
        for (int i = 0; i < versionList.size(); i++)
        {
            VersionElementData data = (VersionElementData) versionList.get(i);
            VersionSnapshotImpl version = (VersionSnapshotImpl) knownVersionMap.get(data.getIdentifier());

            // Assigned Document
            DocumentElementData docData = (DocumentElementData) getListElement(documentList, DOCUMENT_PREFIX, data.getDocumentIndex());
            DocumentSnapshotImpl document = (DocumentSnapshotImpl) documentMap.get(docData.getIdentifier());
            Verify.state(document != null);
            version.setAssignedDocument(document);

            // Predecessor
            int predecessorIndex = data.getPredecessorIndex();
            // A negative predecessor index means none. It is parsed without the non-negative
            // check, so the -1 written by serialize is accepted.
            if (predecessorIndex > -1)
            {
                VersionElementData predecessorData = (VersionElementData) getListElement(versionList, VERSION_PREFIX, data.getPredecessorIndex());
                if (predecessorData != null)
                {
                    VersionSnapshotImpl predecessor = (VersionSnapshotImpl) knownVersionMap.get(predecessorData.getIdentifier());
                    version.setPredecessor(predecessor);
                }
            }

            // Contributor
            ContributorElementData contributorData = (ContributorElementData)contributorList.get(i);
            // A null entry means the map had no C key for this version. Otherwise each index names
            // a contributing version, so C2 holding 0|1 makes V0 and V1 contributors of V2.
            if (contributorData != null)
            {
                int[] contributorArray = contributorData.getArray();
                VersionElementData tempVersion;
                VersionSnapshotImpl contributorVersion;
                for (int j=0; j < contributorArray.length; j++)
                {
                    tempVersion = (VersionElementData) getListElement(versionList, VERSION_PREFIX, contributorArray[j]);
                    contributorVersion = (VersionSnapshotImpl) knownVersionMap.get(tempVersion.getIdentifier());
                    Verify.state(contributorVersion != null);
                    version.addContributor(contributorVersion);
                }
            }
        }
    }
                
    /**
     * Versions are keyed by identifier, so adding one whose identifier is already known replaces
     * the stored entry.
     */
    private void addVersionInternal(VersionSnapshot version)
    {
        knownVersionMap.put(version.getIdentifier(), version);
    }
                
    /**
     * Documents follow the same rule as versions: a repeated identifier replaces the stored
     * document.
     */
    private void addDocumentInternal(DocumentSnapshot document)
    {
        documentMap.put(document.getIdentifier(), document);
    }

    /**
     * Empties both maps but leaves currentVersion alone; its only caller replaces it right after.
     */
    private void clearVersionsAndDocuments()
    {
        documentMap.clear();
        knownVersionMap.clear();
    }

    /**
     * Returns null for an empty store, including one parsed from a map that had no documents or no
     * versions.
     */
    public VersionSnapshot getCurrentVersion()
    {
        return currentVersion;
    }

    /**
     * @see FileStore#addDocument
     */
    public WritableDocumentSnapshot addDocument(Identifier identifier, 
                                                Identifier ratifyingServerId,
                                                WritableDocumentSnapshot masterDocument)
    {
        // With no master given, the document becomes its own master. A given master must already
        // be in this store; the check compares only its identifier.
        Verify.argument(identifier != null);
        DocumentSnapshotImpl document = new DocumentSnapshotImpl(identifier);
        document.setRatifyingServerId(ratifyingServerId);

        // if masterDocument is not passed in, this is new document not yet
        // used in creating a version. So the master should point to the document.
        if (masterDocument != null)
        {
            Verify.argumentNotNull(getDocumentSnapshot(masterDocument.getIdentifier()));
            document.setMasterDocument(masterDocument);
        }
        else
            document.setMasterDocument(document);
        // The new document is not made current and carries no version; versions are attached to it
        // through addVersion.
        addDocumentInternal(document);

        return document;
    }

    /**
     * @see FileStore#addVersion
     */
    public WritableVersionSnapshot addVersion(Identifier identifier,
                                              boolean ratified, 
                                              WritableDocumentSnapshot document, 
                                              int sequenceNumber, 
                                              IdentitySnapshot author, 
                                              long creationTime,
                                              WritableVersionSnapshot predecessor,
                                              Collection contributors)
    {
        // Checks that the identifier, document and author are present, that the sequence number
        // and creation time are positive, and that the document is registered. Unlike the create
        // methods, this does not change the current version.
        Verify.argument(identifier != null);
        Verify.argument(document != null);
        assert document instanceof DocumentSnapshotImpl;
        Verify.argumentNotNull(getDocumentSnapshot(document.getIdentifier()));
        Verify.argument(sequenceNumber > 0);
        Verify.argument(author != null);
        Verify.argument(creationTime > 0);

        VersionSnapshotImpl version = new VersionSnapshotImpl(identifier,
                                                            ratified,
                                                            sequenceNumber, 
                                                            author, 
                                                            creationTime);
        version.setAssignedDocument(document);

        // The predecessor and every contributor must already be registered, so versions have to be
        // added oldest first. A null contributor collection means none.
        if (predecessor != null)
        {
            Verify.argumentNotNull(getVersionSnapshot(predecessor.getIdentifier()));
            version.setPredecessor(predecessor);
        }

        if (contributors != null)
        {
            // Go through the contributor list and set them as a contributor.
            Iterator iter = contributors.iterator();
            WritableVersionSnapshot contributor;
            while (iter.hasNext())
            {
                contributor = (WritableVersionSnapshot) iter.next();
                Verify.argumentNotNull(getVersionSnapshot(contributor.getIdentifier()));
                version.addContributor(contributor);
            }
        }

        addVersionInternal(version);
        return version;
    }

    public WritableVersionSnapshot getWritableCurrentVersion()
    {
        return currentVersion;
    }

    public Set getKnownVersions()
    {
        // Returns a new set on each call, so adding to or removing from it leaves the store's map
        // unchanged.
        return new HashSet(knownVersionMap.values());
    }

    public Set getDocuments()
    {
        return new HashSet(documentMap.values());
    }

    /**
     * Becomes true once at least one version is known, whether it was added, created or parsed.
     */
    public boolean isTracked()
    {
        return knownVersionMap.size() > 0;
    }

    public DocumentSnapshot getDocumentSnapshot(Identifier documentId)
    {
        return (DocumentSnapshot) documentMap.get(documentId);
    }

    /**
     * The writable lookups return the same stored objects, cast to the writable type. An unknown
     * identifier gives null.
     */
    private WritableDocumentSnapshot getWritableDocumentSnapshot(Identifier documentId)
    {
        return (WritableDocumentSnapshot) documentMap.get(documentId);
    }

    public VersionSnapshot getVersionSnapshot(Identifier versionId)
    {
        return (VersionSnapshot) knownVersionMap.get(versionId);
    }

    private WritableVersionSnapshot getWritableVersionSnapshot(Identifier versionId)
    {
        return (WritableVersionSnapshot) knownVersionMap.get(versionId);
    }

    /**
     * Continues the current version on its own document, so a current version must exist:
     * createNewVersionInternal reads its sequence number and document.
     */
    public void createNewVersion(IdentitySnapshot author)
    {
        createNewVersionInternal(getWritableCurrentVersion(), null, author);
    }

    /**
     * Moves work back to the master document. For example, if the current version sits at sequence
     * 5 on a branch document whose master's latest version is at 3, the new version gets sequence
     * 4 on the master, with the latest master version as predecessor and the current version as
     * contributor.
     */
    public void createNewMasterVersion(IdentitySnapshot author)
    {
        WritableVersionSnapshot currentVersion = getWritableCurrentVersion();
        WritableDocumentSnapshot masterDocument = currentVersion.getWritableAssignedDocument().getWritableMasterDocument();
        WritableVersionSnapshot latestMasterVersion = masterDocument.getWritableLatestVersion();
        WritableVersionSnapshot contributor = null;

        // If the current version already is the latest master version, no contributor is passed,
        // and the call acts like createNewVersion on the master.
        if (!currentVersion.equals(latestMasterVersion))
        {
            // We are announcing a version back to the master.
            // We need to include this version as a contributor 
            // if it is not the latest version.
            contributor = currentVersion;
        }
        createNewVersionInternal(latestMasterVersion,
                                contributor,
                                author);
    }

    /**
     * Builds an unratified version with a fresh factory identifier, a sequence number one past the
     * predecessor's and the present time. A predecessor at 3 gives 4. The new version joins the
     * predecessor's document and replaces the current version.
     */
    private void createNewVersionInternal(WritableVersionSnapshot predecessor,
                                          WritableVersionSnapshot contributor,
                                          IdentitySnapshot author)
    {
        // Read before the new version replaces it. The only caller that passes a contributor
        // passes this same current version, and this value is the one added as contributor below.
        WritableVersionSnapshot currentVersion = getWritableCurrentVersion();
        VersionSnapshotImpl newVersion = new VersionSnapshotImpl(factory.create(),
                                                                 false,
                                                                 predecessor.getRelativeSequenceNumber() + 1,
                                                                 author,
                                                                 (new Date()).getTime());

        // add the new Version to the same document as the predecessor 
        newVersion.setAssignedDocument(predecessor.getWritableAssignedDocument());
        newVersion.setPredecessor(predecessor);

        // add the current Version to the new version as a contributor.
        if (contributor != null)
            newVersion.addContributor(currentVersion);

        // Add version to list and set it as the current version.
        addVersionInternal(newVersion);
        this.currentVersion = newVersion;
    }

    /**
     * Starts a new document that branches off the current version; the check requires a current
     * version.
     */
    public void createRelatedDocument(IdentitySnapshot author)
    {
        // pass the current version 
        WritableVersionSnapshot currentVersion = getWritableCurrentVersion();
        Verify.argument(currentVersion != null);
        createNewDocument(currentVersion, author);
    }

    /**
     * Throws away every known version and document and starts over with one new document and its
     * first version.
     */
    public void createUnrelatedDocument(IdentitySnapshot author)
    {
        createNewDocument(null, author);
    }

    /**
     * In both branches the new version gets a fresh identifier, sequence number 1 and the present
     * time, and becomes current on a newly made document.
     */
    private void createNewDocument(WritableVersionSnapshot predecessor, 
                                   IdentitySnapshot author)
    {
        DocumentSnapshotImpl newDocument = new DocumentSnapshotImpl(factory.create());
        VersionSnapshotImpl newVersion = new VersionSnapshotImpl(factory.create(),
                                                                 false,
                                                                 1,
                                                                 author,
                                                                 (new Date()).getTime());
        if (predecessor == null)
        {
            // if the predecessor is null, this is a new first document, we should clean
            // 'house' and set up to start anew
            newDocument.setMasterDocument(newDocument);
            // Cleared after the new objects are built but before they are added, so the store ends
            // with exactly this one document and one version.
            clearVersionsAndDocuments();
        }
        else
        {
            // A related document shares the master of the predecessor's document rather than
            // pointing at that document, so a branch of a branch still reaches the first master.
            newDocument.setMasterDocument(predecessor.getWritableAssignedDocument().getWritableMasterDocument());
            newVersion.setPredecessor(predecessor);
        }
        
        newVersion.setAssignedDocument(newDocument);
        addVersionInternal(newVersion);
        addDocumentInternal(newDocument);
        currentVersion = newVersion;
    }

    public void addDocument(DocumentSnapshot addDocument)
    {
        // Every call throws. Documents enter only through addDocument with identifiers or through
        // the create methods.
        throw new UnsupportedOperationException("Adding a document to FileStoreImpl is not allowed");
    }

    /**
      * @see com.jalteza.domain.clientstore.FileStore#serialize()
      */
    public Map serialize() throws FileStoreException
    {
        // Writes only the pruned versions and the documents they use. Each list gives its entries
        // indices, and an entry's index becomes its key suffix, so the third document is stored
        // under D2. References between elements are written as these indices, so the map
        // constructor must rebuild the lists in the same index order.
        Map returnMap = new HashMap();
        // The steps run in a fixed order: pruneDocuments needs the pruned versions, and versions
        // look up document indices, so documents are handled before versions.
        List prunedVersions = pruneVersions();
        List prunedDocuments = pruneDocuments(prunedVersions);
        List authorList = new ArrayList();
        List contributorList = new ArrayList(prunedVersions.size());
        List documentList = new ArrayList(prunedDocuments.size());
        List serverList = new ArrayList();
        List versionList = new ArrayList(prunedVersions.size());

        // Prepare Servers and Documents
        handlePrunedDocuments(prunedDocuments, documentList, serverList);
        // Prepare Authors and Versions (and fetch version index for current version)
        int currentVersionIndex = handlePrunedVersions(prunedVersions, versionList, documentList, authorList, contributorList, serverList);

        // The order of the map's entries does not matter, because the reader finds each entry by
        // its key.
        ElementData data;
        String key;

        // Render AuthorList
        for (int i=0; i < authorList.size(); i++)
        {
            data = (AuthorElementData) authorList.get(i);
            key = AUTHOR_PREFIX + "" + i;
            returnMap.put(key, data.serialize());
        }

        // Render Servers
        for (int i=0; i < serverList.size(); i++)
        {
            data = (ServerElementData) serverList.get(i);
            key = SERVER_PREFIX + "" + i;
            returnMap.put(key, data.serialize());
        }

        // Render Documents
        for (int i=0; i < documentList.size(); i++)
        {
            data = (DocumentElementData) documentList.get(i);
            key = DOCUMENT_PREFIX + "" + i;
            returnMap.put(key, data.serialize());
        }

        // Render Versions
        for (int i=0; i < versionList.size(); i++)
        {
            data = (VersionElementData) versionList.get(i);
            key = VERSION_PREFIX + "" + i;
            returnMap.put(key, data.serialize());
        }

        // Render Contributors
        for (int i=0; i < contributorList.size(); i++)
        {
            data = (ContributorElementData) contributorList.get(i);
            // Only versions with contributors get a C key; C3 exists only if V3 has contributors.
            // The reader fills the gaps with nulls.
            if (data != null)
            {
                key = CONTRIBUTOR_PREFIX + "" + i;
                returnMap.put(key, data.serialize());
            }
        }

        // Pruning keeps any version equal to the current one, so the index is found whenever the
        // current version is known. A store without a current version does not pass this state
        // check.
        Verify.state(currentVersionIndex > -1);
        // The current version is stored as its list index, so VC holding 2 points at V2.
        returnMap.put(CURRENT_VERSION_KEY, Integer.toString(currentVersionIndex));

        return returnMap;
    }

    /**
     * Prepares all top-level objects of the documents to be stored, and 
     *  links them to the DocumentElementData
     */
    private void handlePrunedDocuments(List prunedDocuments, List documentList, List serverList)
    {
        // Create all top-layer documentData
        Iterator iter = prunedDocuments.iterator();
        // First pass: one entry is made per document, plus its ratifying server.
        while (iter.hasNext())
        {
            DocumentSnapshot document = (DocumentSnapshot) iter.next();

            // Serverlist
            ServerElementData serverData = new ServerElementData(document.getRatifyingServerId());
            // Servers are shared by identifier, so documents ratified by the same server point at
            // one S entry. A null server identifier never matches and gets a new entry each time.
            int serverIndex = addToElementList(serverData, serverList);

            // Document
            DocumentElementData data = new DocumentElementData(document.getIdentifier(), -1, serverIndex);
            // The master index is left at -1 because the master may appear later in the list; the
            // second pass fills it in.
            documentList.add(data);
        }

        // Link all the Documents
        iter = prunedDocuments.iterator();
        while (iter.hasNext())
        {
            DocumentSnapshot document = (DocumentSnapshot) iter.next();
            DocumentElementData data = (DocumentElementData)getElementData(document.getIdentifier(), documentList);
            
            // MasterDocument
            int masterIndex = getElementDataIndex(document.getMasterDocument().getIdentifier(), documentList);
            // Each document's master must itself be among the pruned documents, which means some
            // kept version must be assigned to that master.
            Verify.state(masterIndex > -1);
            data.setMasterIndex(masterIndex);
        }
    }
    
    /**
     * Returns the list index of the current version, or -1 when it is not among the pruned
     * versions. Fills the version, author and contributor lists, and adds author servers to a
     * server list that may already hold document servers.
     */
    private int handlePrunedVersions(List prunedVersions, List versionList, List documentList, List authorList, List contributorList, List serverList)
    {
        int currentVersionIndex = -1;
        
        // Create all top-layer versionData
        Iterator iter = prunedVersions.iterator();
        while (iter.hasNext())
        {
            VersionSnapshot version = (VersionSnapshot) iter.next();

            // ServerList with author ratifying server ID
            Identifier authorServerId = version.getAuthor().getServerIdentifier();
            ServerElementData serverData = new ServerElementData(authorServerId);
            // Author servers share the same list and de-duplication as document servers, so a
            // server used by both appears once.
            int authorServerIndex = addToElementList(serverData, serverList);
            
            // Author
            Identifier authorId = version.getAuthor().getIdentifier();
            AuthorElementData authorData = new AuthorElementData(authorId != null, authorId, authorServerIndex);
            // The flag records whether the author has an identifier. Authors are shared by
            // identifier, so three versions by one author all get index 0, while each author
            // without an identifier gets an entry of its own.
            int authorIndex = addToElementList(authorData, authorList);
            
            // document
            int documentIndex = getElementDataIndex(version.getAssignedDocument().getIdentifier(), documentList);
            // The document index is found here because pruneDocuments collected exactly the
            // documents of these versions.
            Verify.state(documentIndex > -1);

            // Version            
            VersionElementData data = new VersionElementData(documentIndex,
                                                             version.getRelativeSequenceNumber(),
                                                             version.getIdentifier(),
                                                             version.isRatified(),
                                                             -1,
                                                             authorIndex,
                                                             version.getCreationTime());
            // The predecessor index is written as -1 for now, since the predecessor may appear
            // later in the list.
            versionList.add(data);
        }

        // Set contributors, predecessors, and record the index to the current version
        iter = prunedVersions.iterator();
        while (iter.hasNext())
        {
            VersionSnapshot version = (VersionSnapshot) iter.next();
            // Get Predecessor Index
            VersionSnapshot predecessor = version.getPredecessor();
            // A predecessor that pruning dropped has no index, so that version is written with -1,
            // the value the reader takes as no predecessor.
            if (predecessor != null)
            {
                VersionElementData data = (VersionElementData)getElementData(version.getIdentifier(), versionList);
                int predecessorIndex = getElementDataIndex(predecessor.getIdentifier(), versionList);
                // A pruned predecessor is not written, so the version is stored without one.
                if (predecessorIndex > -1)
                    data.setPredecessorIndex(predecessorIndex);
            }

            // Set Contributor
            int versionIndex = getElementDataIndex(version.getIdentifier(), versionList);
            // Versions are visited in the order they were appended, so versionIndex equals the
            // number already visited and this insert lands at the end. That keeps contributorList
            // aligned with versionList, and a null stays for versions without contributors.
            Verify.state(versionIndex > -1);
            contributorList.add(versionIndex, null);
            
            Collection contributors = version.getContributors();
            // Each contributor must be among the stored versions. Contributors at indices 0 and 2
            // become the array {0, 2}, which is written as 0|2.
            if (contributors != null && contributors.size() > 0)
            {
                int[] contributorArray = new int[contributors.size()];
                Iterator iterator = contributors.iterator();
                VersionSnapshot contributor;
                int contributorIndex;
                int index = 0;
                while (iterator.hasNext())
                {
                    contributor = (VersionSnapshot) iterator.next();
                    contributorIndex = getElementDataIndex(contributor.getIdentifier(), versionList);
                    Verify.state(contributorIndex > -1);
                    contributorArray[index] = contributorIndex;
                    index++;
                }
                contributorList.set(versionIndex, new ContributorElementData(contributorArray));
            }

            // Current Version
            if ( version.equals(getCurrentVersion()))
                currentVersionIndex = versionIndex;
        }
        
        return currentVersionIndex;
    }
    
    /**
     * @return list of the DocumentSnapshots assigned to the pruned versions, each listed once
     */
    List pruneDocuments(List prunedVersions)
    {
        // Now find the documents assigned to the pruned versions and include them
        List returnDocuments = new ArrayList();

        // Keeps the documents in order of first appearance. contains relies on the documents'
        // equals, so each document is listed once.
        Iterator iter = prunedVersions.iterator();
        while (iter.hasNext())
        {
            VersionSnapshot version = (VersionSnapshot) iter.next();
            DocumentSnapshot document = version.getAssignedDocument();
            if (!returnDocuments.contains(document))
                returnDocuments.add(document);
        }

        return returnDocuments;
    }

    /**
     * @return list of the VersionSnapshots that need to be stored
     */
    List pruneVersions()
    {
        // Determine which versions to keep
        Set originalVersions = getKnownVersions();
        // Iterates a HashSet, so the order, and with it the indices serialize assigns, follows
        // hashing rather than creation order.
        List returnVersions = new ArrayList();
        
        Iterator iter = originalVersions.iterator();
        // for each version determine if it is:
        //  * The current version
        //  * An unratified version, or one that has one or more unratified successors
        //  * A version whose predecessor or a successor is on a different document
        //  * If a version has contributees or contributors
        while (iter.hasNext())
        {
            VersionSnapshot version = (VersionSnapshot) iter.next();

            // As an example, take a chain V1, V2, V3 on one document, all ratified, with V3
            // current and no contributors. V1 and V2 are dropped. V3 is kept and written with
            // predecessor -1, because V2 is not stored.
            if (version.equals(getCurrentVersion()) ||
                !version.isRatified() ||
                hasUnratifiedSuccessor(version) ||
                (hasBranchingPredecessor(version)) ||
                (hasBranchingSuccessor(version)) ||
                (version.getContributees().size() > 0) ||
                (version.getContributors().size() > 0))
            {
                returnVersions.add(version);
            }
        }

        return returnVersions;
    }

    /**
     * Stops at the first unratified successor. A version with no successors gives false.
     */
    private static boolean hasUnratifiedSuccessor(VersionSnapshot version)
    {
        boolean returnValue = false;
        Collection successors = version.getSuccessors();
        Iterator iter = successors.iterator();
        while (iter.hasNext())
        {
            VersionSnapshot successor = (VersionSnapshot) iter.next();
            if (!successor.isRatified())
            {
                // set the return value to true and break out.
                returnValue = true;
                break;
            }
        }

        return returnValue;
    }

    /**
     * Compares the identifiers of the assigned documents, not the objects; both versions must have
     * an assigned document.
     */
    private static boolean onSameDocument(VersionSnapshot version1, VersionSnapshot version2)
    {
        assert version1 != null;
        assert version2 != null;
        final Identifier doc1id = version1.getAssignedDocument().getIdentifier();
        final Identifier doc2id = version2.getAssignedDocument().getIdentifier();

        return doc1id.equals(doc2id);
    }

    /**
     * A version without a predecessor never counts as branching.
     */
    private static boolean hasBranchingPredecessor(VersionSnapshot version)
    {
        final VersionSnapshot predecessor = version.getPredecessor();
        return predecessor != null && !onSameDocument(version, predecessor);
    }

    /**
     * Stops at the first successor that sits on a different document. With no successors the
     * result is false.
     */
    private static boolean hasBranchingSuccessor(VersionSnapshot version)
    {
        boolean returnValue = false;
        Collection successors = version.getSuccessors();
        Iterator iter = successors.iterator();
        while (iter.hasNext())
        {
            final VersionSnapshot successor = (VersionSnapshot) iter.next();
            if (!onSameDocument(version, successor))
            {
                // set the return value to true and break out.
                returnValue = true;
                break;
            }
        }

        return returnValue;
    }

    /**
     * With expectedSize 0, reads P0, P1 and so on until the first missing key. With a positive
     * size, reads exactly that many keys and stores null for each missing one. The prefix picks
     * which element class parses the value.
     */
    private List createList(char prefix, Map elements, int expectedSize) throws FileStoreException
    {
        List list = new ArrayList();
        int index = 0;
        String key;
        String value;
        boolean endAtNull = true;
        
        if (expectedSize > 0)
            endAtNull = false;
        
        // A positive expected size ignores missing keys, so the loop runs to the count instead of
        // stopping early.
        while (endAtNull || index < expectedSize)
        {
            key = "" + prefix + index;
            value = (String)elements.get(key);
            if (value == null)
            {
                if (endAtNull)
                    return list;
                else
                    // Add a null to the list so that order stays in place.
                    list.add(index, value);
            }
            else
            {
                // NumberFormatException is a subclass of IllegalArgumentException, so its catch
                // must stay ahead of the broader one to keep its own message. Each message names
                // the key and raw value, such as NumberFormatException in V2 followed by the text.
                try 
                {
                    ElementData elementData = null;
                    switch(prefix)
                    {
                        case AUTHOR_PREFIX:
                            elementData = new AuthorElementData(value);
                            break;
                        case DOCUMENT_PREFIX:
                            elementData = new DocumentElementData(value);
                            break;
                        case VERSION_PREFIX:
                            elementData = new VersionElementData(value);
                            break;
                        case CONTRIBUTOR_PREFIX:
                            elementData = new ContributorElementData(value);
                            break;
                        case SERVER_PREFIX:
                            elementData = new ServerElementData(value);
                            break;
                        default:
                            // This should never happen
                            assert(false);
                    }

                    // One entry is added per index, so the index always equals the list size and
                    // this call appends.
                    list.add(index, elementData);
                }
                catch (EncodingException e)
                {
                    throw new FileStoreException("EncodingException in " + prefix + index + ": " + value);
                }
                catch (NumberFormatException e)
                {
                    throw new FileStoreException("NumberFormatException in " + prefix + index + ": " + value);
                }
                catch (IllegalArgumentException e)
                {
                    throw new FileStoreException("IllegalArgumentException in " + prefix + index + ": " + value);
                }
            }
            
            index++;
        }

        return list;
    }

    /**
     * A missing key, a non-numeric value and a negative index each become a FileStoreException.
     * The index is not compared with the version count here; createVersionSnapshots does that.
     */
    private static int parseCurrentVersionIndex(Map elements) throws FileStoreException
    {
        try
        {
            String currentVersionString = (String) elements.get(CURRENT_VERSION_KEY);
            verifyArgument(currentVersionString != null, "Missing Element: " + CURRENT_VERSION_KEY);
            return parseIndex(currentVersionString, true);
        }
        catch (NumberFormatException e)
        {
            throw new FileStoreException("Invalid valid for current version: " + e.getMessage());
        }
        catch (IllegalArgumentException e)
        {
            throw new FileStoreException(e.getMessage());
        }
    }

    /**
     * With verify set, negative values are rejected. Without it, -1 passes through, which
     * predecessor indices rely on.
     */
    private static int parseIndex(String input, boolean verify) throws NumberFormatException, IllegalArgumentException
    {
        int returnValue = Integer.parseInt(input);
        if (verify)
            Verify.argument(returnValue > -1, "Invalid index: " + input);
        
        return returnValue;            
    }

    /**
     * Returns the existing index when an entry with the same identifier is present, or appends and
     * returns the new index. Servers a, b, a get indices 0, 1, 0.
     */
    private int addToElementList(ElementData data, List list)
    {
        int returnValue = getElementDataIndex(data.getIdentifier(), list);
        if (returnValue == -1)
        {
            returnValue = list.size();
            list.add(data);
        }
        
        return returnValue;
    }
    
    /**
     * Linear search by identifier. A null identifier never matches and gives -1. It must not be
     * given contributor entries, whose getIdentifier throws.
     */
    private int getElementDataIndex(Identifier identifier, List list)
    {
        for (int i = 0; i < list.size(); i++)
        {
            ElementData currentData = (ElementData) list.get(i);
            if (identifier != null && identifier.equals(currentData.getIdentifier()))
                return i;
        }
        
        return -1;
    }

    /**
     * Returns null when no entry has that identifier.
     */
    private ElementData getElementData(Identifier identifier, List list)
    {
        ElementData returnValue = null;

        final int index = getElementDataIndex(identifier, list);
        if (index > -1)
            returnValue = (ElementData) list.get(index);

        return returnValue;
    }
    
    /**
     * A missing or zero-length field gives a null identifier rather than an error. Any other text
     * must be valid Base64, or EncodingException is raised.
     */
    static Identifier parseIdentifier(String id) throws EncodingException
    {
        Identifier identifier = null;

        if (id != null && id.length() != 0)
        {
            if (!Base64.isValidEncoding(id))
                throw new EncodingException("Identifier is not correctly encoded: " + id);
            identifier = new IdentifierImpl(id);
        }
        
        return identifier;
    }

    /**
     * An out-of-range index and a null placeholder both become the same FileStoreException, such
     * as Missing element: D3.
     */
    private ElementData getListElement(List list, char prefix, int index) throws FileStoreException
    {
        try
        {
            final ElementData returnValue = (ElementData) list.get(index);
            if (returnValue == null)
                throw new FileStoreException("Missing element: " + prefix + index);
            return returnValue;
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new FileStoreException("Missing element: " + prefix + index);
        }
    }

    /**
     * Turns a failed condition into the checked FileStoreException, which the parsing path
     * declares instead of argument errors.
     */
    private static void verifyArgument(boolean condition, String message) throws FileStoreException
    {
        if (!condition)
            throw new FileStoreException(message);
    }

    /**
     * Uses set equality, so the elements' equals decides. Two null current versions count as
     * equal.
     */
    public boolean equals(Object o)
    {
        // Compares against any FileStore by known versions, documents and current version.
        if (!(o instanceof FileStore))
            return false;
        FileStore other = (FileStore) o;
        return this.getKnownVersions().equals(other.getKnownVersions()) && 
               this.getDocuments().equals(other.getDocuments()) && 
               (this.getCurrentVersion() == null ? other.getCurrentVersion() == null
                                                 : this.getCurrentVersion().equals(other.getCurrentVersion()));
    }

    public String toString()
    {
        return super.toString();
    }
    
    /**
     * Common shape of every stored element: its delimited string form, and the identifier used to
     * find and share entries in the index lists.
     */
    private interface ElementData
    {
        String serialize();
        Identifier getIdentifier();
    }
    
    /**
     * Written as flag|identifier|serverIndex, for example T|ID|0 where ID is the Base64
     * identifier; the identifier part may be empty.
     */
    static class AuthorElementData implements ElementData
    {
        private boolean nextpageUser = false;
        private Identifier identifier = null;
        private int serverIndex = -1;
        
        public AuthorElementData(boolean nextpageUser, Identifier identifier, int serverIndex)
        {
            this.nextpageUser = nextpageUser;
            this.identifier = identifier;
            this.serverIndex = serverIndex;
        }

        public AuthorElementData(String input) throws EncodingException
        {
            // The limit of 3 keeps any extra delimiters in the last field, where parseIndex then
            // rejects them. Fewer than three fields does not pass the check.
            String[] elements = input.split(REGEX, 3);
            Verify.argument(elements.length == 3, "Invalid Author Data:" + input);

            // Any value other than T, in either case, reads as false.
            nextpageUser = "T".equalsIgnoreCase(elements[0]);
            identifier = FileStoreImpl.parseIdentifier(elements[1]);
            serverIndex = FileStoreImpl.parseIndex(elements[2], true);            
        }
        
        public String serialize()
        {
            StringBuffer sb = new StringBuffer();
            sb.append(nextpageUser ? "T" : "F");
            sb.append(DELIMITER);
            // A null identifier is written as an empty field, which parseIdentifier reads back as
            // null.
            sb.append(identifier != null ? identifier.toBase64String() : "");
            sb.append(DELIMITER);
            sb.append(serverIndex);
            
            return sb.toString();
        }

        public boolean isNextpageUser()
        {
            return nextpageUser;
        }

        public Identifier getIdentifier()
        {
            return identifier;
        }
        
        public int getServerIndex()
        {
            return serverIndex;
        }
    }

    /**
     * Written as identifier|masterIndex|serverIndex. For example, ID|0|1 is a document whose
     * master is D0 and whose ratifying server is S1.
     */
    static class DocumentElementData implements ElementData
    {
        private Identifier identifier = null;
        private int masterIndex = -1;
        private int serverIndex = -1;
        
        public DocumentElementData(Identifier identifier, int masterIndex, int serverIndex)
        {
            this.identifier = identifier;
            this.masterIndex = masterIndex;
            this.serverIndex = serverIndex;
        }

        public DocumentElementData(String input) throws EncodingException
        {
            String[] elements = input.split(REGEX, 3);
            Verify.argument(elements.length == 3, "Invalid Document Data:" + input);

            identifier = FileStoreImpl.parseIdentifier(elements[0]);
            // Both indices must be non-negative when parsed, so a master index still at -1 would
            // be rejected. handlePrunedDocuments sets it before anything is written.
            masterIndex = FileStoreImpl.parseIndex(elements[1], true);
            serverIndex = FileStoreImpl.parseIndex(elements[2], true);
        }
        
        public String serialize()
        {
            StringBuffer sb = new StringBuffer();
            sb.append(identifier.toBase64String());
            sb.append(DELIMITER);
            sb.append(masterIndex);
            sb.append(DELIMITER);
            sb.append(serverIndex);

            return sb.toString();
        }
        
        public Identifier getIdentifier()
        {
            return identifier;
        }
    
        public void setMasterIndex(int masterIndex)
        {
            this.masterIndex = masterIndex;
        }
        
        public int getMasterIndex()
        {
            return masterIndex;
        }
        
        public int getServerIndex()
        {
            return serverIndex;
        }
    }

    /**
     * The whole stored value is the Base64 server identifier.
     */
    static class ServerElementData implements ElementData
    {
        private Identifier identifier = null;
        
        public ServerElementData(Identifier identifier)
        {
            this.identifier = identifier;
        }

        public ServerElementData(String input) throws EncodingException
        {
            identifier = FileStoreImpl.parseIdentifier(input);
        }
        
        public String serialize()
        {
            return identifier.toBase64String();
        }

        public Identifier getIdentifier()
        {
            return identifier;
        }
    }

    /**
     * Lists the version indices that contribute to the version at the same position. It has no
     * identifier of its own.
     */
    static class ContributorElementData implements ElementData
    {
        private int[] array = null;

        public ContributorElementData(int[] array)
        {
            this.array = array;
        }

        public ContributorElementData(String input)
        {
            // Split without a limit; every part must be a non-negative version index.
            String[] elements = input.split(REGEX);
            array = new int[elements.length];
            String element;
            
            for (int i=0; i < elements.length; i++)
            {
                element = elements[i];
                array[i] = FileStoreImpl.parseIndex(element, true);
            }
        }
        
        public String serialize()
        {
            StringBuffer sb = new StringBuffer("");

            for (int i=0; i < array.length; i++)
            {
                // A delimiter goes before every element except the first, so {0, 2} becomes 0|2.
                if (i != 0)
                    sb.append(DELIMITER + array[i]);
                else
                    sb.append(array[i]);
            }

            return sb.toString();
        }

        public int[] getArray()
        {
            return array;
        }

        /**
         * Always throws, so contributor entries must never reach addToElementList or
         * getElementDataIndex.
         */
        public Identifier getIdentifier()
        {
            // Should never be accessed (serialized in a different manner).
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Seven fields joined by the delimiter: document index, sequence number, identifier, T or F
     * for ratified, predecessor index, author index and an ISO 8601 date. For example,
     * 0|3|ID|F|1|0|date is an unratified version at sequence 3 on D0, with predecessor V1 and
     * author A0.
     */
    static class VersionElementData implements ElementData
    {
        private int documentIndex = -1;
        private int sequenceNumber = -1;
        private Identifier identifier = null;
        private boolean ratified = false;
        private int predecessorIndex = -1;
        private int authorIndex = -1;
        private long timestamp = 0;

        public VersionElementData(int documentIndex,
                                    int sequenceNumber,
                                    Identifier identifier,
                                    boolean ratified,
                                    int predecessorIndex,
                                    int authorIndex,
                                    long timestamp)
        {
            this.documentIndex = documentIndex;
            this.sequenceNumber = sequenceNumber;
            this.identifier = identifier;
            this.ratified = ratified;
            this.predecessorIndex = predecessorIndex;
            this.authorIndex = authorIndex;
            this.timestamp = timestamp;
        }

        public VersionElementData(String input) throws EncodingException
        {
            // The limit of 7 leaves any extra delimiters in the date field. Fewer than seven
            // fields does not pass the check.
            String[] elements = input.split(REGEX, 7);
            Verify.argument(elements.length == 7, "Invalid Version Data:" + input);

            documentIndex = FileStoreImpl.parseIndex(elements[0], true);
            // The sequence number is read without the index check but must be positive, the same
            // rule addVersion applies.
            sequenceNumber = FileStoreImpl.parseIndex(elements[1], false);
            Verify.argument(sequenceNumber > 0);
            identifier = FileStoreImpl.parseIdentifier(elements[2]);
            ratified = "T".equalsIgnoreCase(elements[3]);
            // Read without the non-negative check, because -1 marks a version stored without a
            // predecessor.
            predecessorIndex = FileStoreImpl.parseIndex(elements[4], false);
            authorIndex = FileStoreImpl.parseIndex(elements[5], true);
            
            Date date = DateUtils.parseIso8601Date(elements[6]);
            if ((date == null || date.getTime()<=0))
            {
                // Only an assert; without assertions the current time is used instead.
                assert false: "The version properties do not contain a valid timestamp{"+date+"}.";
                logger.warn("The properties to construct a version descriptor did not contain a valid timestamp{"+date+"}. Defaulting to current system time");
                date = new Date();
            }
            this.timestamp = date.getTime();
        }
        
        public String serialize()
        {
            StringBuffer sb = new StringBuffer();
            sb.append(documentIndex);
            sb.append(DELIMITER);
            sb.append(sequenceNumber);
            sb.append(DELIMITER);
            sb.append(identifier.toBase64String());
            sb.append(DELIMITER);
            sb.append(ratified ? "T" : "F");
            sb.append(DELIMITER);
            sb.append(predecessorIndex);
            sb.append(DELIMITER);
            sb.append(authorIndex);
            sb.append(DELIMITER);
            // Written as an ISO 8601 date through DateUtils, the same helper the parsing
            // constructor uses to read it back.
            sb.append(DateUtils.renderIso8601Date(new Date(timestamp)));

            return sb.toString();
        }

        public Identifier getIdentifier()
        {
                return identifier;
        }

        public int getDocumentIndex()
        {
                return documentIndex;
        }

        public int getSequenceNumber()
        {
                return sequenceNumber;
        }

        public boolean isRatified()
        {
                return ratified;
        }

        public void setPredecessorIndex(int predecessorIndex)
        {
                this.predecessorIndex = predecessorIndex;
        }

        public int getPredecessorIndex()
        {
                return predecessorIndex;
        }

        public int getAuthorIndex()
        {
                return authorIndex;
        }

        public long getTimestamp()
        {
                return timestamp;
        }
    }
}
