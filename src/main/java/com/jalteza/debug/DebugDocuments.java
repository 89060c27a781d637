/*
 * Gives a debugging shell text views of document entities. It looks documents up through a
 * repository taken from the Context and orders them by creation timestamp with a shared
 * comparator. It renders them either as a field-by-field raw dump or as a synopsis table that
 * groups each master with its alternates and lists versions, files, emails and related versions
 * beneath it. Brief forms of identities, versions, files and emails come from the static helpers
 * on Debug. It can also create file activity records for the versions of every master document,
 * committing one unit of work per master.
 */
package com.jalteza.debug;

import bsh.EvalError;
import bsh.Interpreter;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentEntityRepository;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileActivityEntityFactory;
import com.jalteza.domain.document.FileActivityEntityRepository;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.RelatedVersionEntity;
import com.jalteza.domain.document.RelatedVersionEntityRepository;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.filearchive.FileArchiveService;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * The context and beanShell fields and the padding, comparison and entitiesToString helpers used
 * below are inherited from DebugCollection.
 */
public class DebugDocuments
    extends DebugCollection
{
    /**
     * Orders documents by created timestamp, with compareEntity breaking ties; both sort and the
     * synopsis grouping of masters use it.
     */
    public static final Comparator COMPARATOR = new MyComparator();

    /**
     * Passed to toArray so the result is typed as DocumentEntity[]; because it has zero length,
     * toArray allocates a fresh array whenever the collection is non-empty.
     */
    private static final DocumentEntity[] EMPTY_DOCUMENT_ENTITY_ARRAY = new DocumentEntity[0];

    /**
     * Null when the Context has no such service, in which case find() returns an empty array
     * instead of querying.
     */
    private final DocumentEntityRepository documentRepository;
    /**
     * Looked up the same way as the document repository and likewise null when the Context lacks
     * the service.
     */
    private final RelatedVersionEntityRepository relatedVersionRepository;

    public DebugDocuments(Context context, Interpreter beanShell)
    {
        super(context, beanShell);

        // Construction carries on when the service is absent; the shell, if one was given, is told
        // that debugging will be limited.
        this.documentRepository = (DocumentEntityRepository)context.getService(DocumentEntityRepository.class);

        if (this.documentRepository == null && beanShell != null)
            beanShell.println("Context does not contain a DocumentEntityRepository; debug functionality will be impaired.");

        this.relatedVersionRepository = (RelatedVersionEntityRepository)context.getService(RelatedVersionEntityRepository.class);

        if (this.relatedVersionRepository == null && beanShell != null)
            beanShell.println("Context does not contain a RelatedVersionEntityRepository; debug functionality will be impaired.");
    }

    /**
     * Copies the collection into a typed array and sorts it in place with COMPARATOR; every
     * element must be a DocumentEntity or the copy fails.
     */
    public static DocumentEntity[] sort(Collection documentCollection)
    {
        DocumentEntity[] documents = (DocumentEntity[])documentCollection.toArray(EMPTY_DOCUMENT_ENTITY_ARRAY);
        Arrays.sort(documents, COMPARATOR);
        return documents;
    }

    public Object[] find()
    {
        // Without a repository the shared empty array is returned, so the shell still gets a
        // result.
        return (documentRepository == null ? EMPTY_DOCUMENT_ENTITY_ARRAY : sort(documentRepository.find()));
    }

    public Object find(Identifier id)
    {
        return (documentRepository.find(id));
    }

    public Object[] findByWildcard(String wildcard)
    {
        // Resolves the wildcard against files first and maps each match to its owning document;
        // the HashSet merges several files of one document, so three matching files from two
        // documents give two entries.
        OsFileEntity[] matchingFiles = (OsFileEntity[])Debug.files.findByWildcard(wildcard);
        Set matchingDocuments = new HashSet(matchingFiles.length);
        for (int i = 0; i < matchingFiles.length; i++)
        {
            OsFileEntity matchingFile = matchingFiles[i];
            matchingDocuments.add(matchingFile.getDocument());
        }
        return sort(matchingDocuments);
    }

    /**
     * Supplies the typed empty array that the base class uses as its array prototype.
     */
    protected Object[] getArrayPrototype()
    {
        return EMPTY_DOCUMENT_ENTITY_ARRAY;
    }

    public String toStringBrief(Identifier documentId)
    {
        // A null id renders as the literal text null rather than throwing.
        return (documentId == null ? "null" : documentId.toString());
    }


    /**
     * Visits every document and, for each master only, runs the private overload inside its own
     * unit of work, so each master's activities are committed separately. Identities are fetched
     * once and shared, and every master starts assigning from the first identity again.
     */
    public void addActivity()  throws Exception
    {
        IdentityEntityRepository identityRepositor = (IdentityEntityRepository)context.getService(IdentityEntityRepository.class);

        List identities = identityRepositor.find();

        List documents = documentRepository.find();
        Iterator iterator = documents.iterator();
        while (iterator.hasNext())
        {
            DocumentEntity document = (DocumentEntity) iterator.next();

            if (document.isMaster())
            {
                System.out.println("Working on master document " + document.getName());

                // begin must come before the overload and commit after it so that the activities
                // it creates belong to that unit of work.
                DomainContext ctx =  (DomainContext)context.getContext(DomainContext.class);
                ctx.beginUnitOfWork();
                addActivity(document, identities);
                ctx.commitUnitOfWork();
            }
        }

    }

    /**
     * Creates one server file activity per version, walking versions from last to first and
     * pairing them with identities in list order. With 2 identities and 5 versions, the fifth
     * version gets identity 0, the fourth gets identity 1, and the loop then stops. At least one
     * identity is required for the first get.
     */
    private void addActivity(DocumentEntity document, List identities)
    {

        FileActivityEntityFactory faf = (FileActivityEntityFactory)context.getService(FileActivityEntityFactory.class);
        IdentityManager identityManager = (IdentityManager)context.getService(IdentityManager.class);

        List versions = document.getVersions();
        int i = 0;
        IdentityEntity identity = (IdentityEntity)identities.get(i);
        // Starting the list iterator at size places it past the end, so hasPrevious and previous
        // walk the versions backwards.
        for (ListIterator iterator = versions.listIterator(versions.size()); iterator.hasPrevious();)
        {
            VersionEntity versionEntity = (VersionEntity) iterator.previous();

            System.out.println("Creating activity on " + versionEntity.getId());
            // Passes the acting identity, the local machine, the document and version ids, the
            // version sequence, a constant 1 and the current time.
            faf.createServer(
                    identity.getId(),
                    identityManager.getLocalMachine().getId(),
                    versionEntity.getDocumentId(),
                    versionEntity.getId(),
                    versionEntity.getSequence(),
                    1,
                    System.currentTimeMillis());
            i++;

            // Stops once the identities run out so that no identity is reused; the earlier
            // versions that remain get no activity.
            if (i >= identities.size())
            {
                System.out.println("No more identities");

                break;
            }
            identity = (IdentityEntity)identities.get(i);
        }

        // Prints the total number of activities in the repository, not only those created by this
        // call.
        FileActivityEntityRepository rep = (FileActivityEntityRepository)context.getService(FileActivityEntityRepository.class);

        System.out.println("File Actvity size " + rep.find().size());
    }

    public String toStringBrief(DocumentEntity document)
    {
        // Unlike the Identifier overload, this needs a non-null document that has an id.
        return (document == null ? "null" : document.getId().toString());
    }

    public String toStringRaw(DocumentEntity document)
    {
        // Requests the ratification history first and discards any exception, so the dump below is
        // still produced when that call fails.
        try {
          document.getRatificationVersionHistory();
        }
        catch (Exception e)
        {
        }

        // Each field goes on its own labelled, column-aligned line, and collections are sorted
        // with their own Debug sorters before rendering.
        StringBuffer sb = new StringBuffer(200);
        sb.append("Document:");
        sb.append("\n   documentId:                     ").append(document.getId());

        sb.append("\n   authors:                        ").append(Debug.identities.toStringBrief(document.getAuthors()));
        sb.append("\n   contributorRelatedVersions:     ").append(entitiesToString(DebugRelatedVersions.sort(document.getContributorRelatedVersions())));
        sb.append("\n   derivedRelatedVersions:         ").append(entitiesToString(DebugRelatedVersions.sort(document.getDerivedRelatedVersions())));
        sb.append("\n   editKey:                        ").append(editKeyToString(document.getEditKey()));
        sb.append("\n   editKeyFingerprint:             ").append(document.getEditKeyFingerprint());
        sb.append("\n   emails:                         ").append(entitiesToString(DebugEmails.sort(document.getEmails())));
        sb.append("\n   expectedEditKey:                ").append(editKeyToString(document.getExpectedEditKey()));
        sb.append("\n   expectedLatestAvailableVersion: ").append(Debug.versions.toStringBrief(document.getExpectedLatestAvailableVersion()));
        sb.append("\n   expectedLatestKnownVersion:     ").append(Debug.versions.toStringBrief(document.getExpectedLatestKnownVersion()));
        sb.append("\n   label:                          ").append(document.getLabel());
        // The raw long timestamp is wrapped in a Date to give a readable form.
        sb.append("\n   lastRatifiedTimestamp:          ").append(new java.util.Date(document.getLastRatifiedTimestamp()));
        sb.append("\n   latestReachableVersion:         ").append(Debug.versions.toStringBrief(document.getLatestReachableVersion()));
        sb.append("\n   latestKnownVersion:             ").append(Debug.versions.toStringBrief(document.getLatestKnownVersion()));
        sb.append("\n   master:                         ").append(toStringBrief(document.getMasterId()));
        sb.append("\n   masterKnown:                    ").append(document.isMasterKnown());
        // The origin reason is shown as its numeric index.
        sb.append("\n   originReason:                   ").append(document.getOriginReason().getIndex());
        sb.append("\n   osFiles:                        ").append(entitiesToString(DebugFiles.sort(document.getOsFiles())));
        sb.append("\n   serverRatifiedVersion:          ").append(Debug.versions.toStringBrief(document.getServerRatifiedVersionId()));
        sb.append("\n   status:                         ").append(document.getStatus());
        sb.append("\n   versions:                       ").append(Debug.versions.toStringBrief(document.getVersions()));
        return (sb.toString());
    }

    /**
     * Joins the dumps with a newline between them and none before the first; an empty array gives
     * an empty string.
     */
    public String toStringRaw(DocumentEntity[] documents)
    {
        StringBuffer sb = new StringBuffer(200);
        for (int i = 0; i < documents.length; i++)
        {
            if (i > 0)
                sb.append('\n');
            sb.append(toStringRaw(documents[i]));
        }
        return (sb.toString());
    }

    public String toStringSynopsis(DocumentEntity document) throws EvalError
    {
        // Wraps the single document in an array so it gets the same table and the label d[0].
        return (toStringSynopsis(new DocumentEntity[] { document }));
    }

    /**
     * Rewrites the caller's array in place into hierarchy order and then prints one row per slot.
     * Because the shell holds this same array, d[i] in the shell afterwards refers to the row
     * labelled d[i].
     */
    public String toStringSynopsis(DocumentEntity[] documents) throws EvalError
    {
        if (beanShell != null)
        {
            beanShell.set("d", documents);    // expose the array to the shell as "d" to match the d[i] labels below
        }

        StringBuffer sb = new StringBuffer(200);
        // The header fixes the column widths used in the padding calls below: 22 for master and
        // author, 26 for edit key and version, 6 for ActGen and 27 for files.
        sb.append("       Document               Master                 Edit Key                   ActGen cpr Version                    Author                 aef Files\n");
        sb.append("       ---------------------- ---------------------- -------------------------- ------ --- -------------------------- ---------------------- --- ---------------------------");
        if (documents.length == 0)
        {
            sb.append("\n       <none>");
        }
        else
        {
            // Re-order the documents array so it is in the proper hierarchy
            Map masterDocuments = new HashMap();
            List alternateDocuments = new ArrayList();

            for (int i = 0; i < documents.length; i++)
            {
                DocumentEntity document = documents[i];
                if (document == null)
                {
                    sb.append("\nCould not find a document for i = ").append(i);
                    continue;
                }
                // Masters are keyed by id, so two entries with the same id collapse into one and
                // the freed slot becomes null at the end.
                if (document.isMaster())
                    masterDocuments.put(document.getId(), document);
                else
                    alternateDocuments.add(document);
            }

            // di is the write index into documents; overwriting is safe because every entry has
            // already been copied into the map or the list.
            int di = 0;
            DocumentEntity[] sortedMasterDocuments = sort(masterDocuments.values());
            for (int i = 0; i < sortedMasterDocuments.length; i++)
            {
                DocumentEntity masterDocument = sortedMasterDocuments[i];
                documents[di++] = masterDocument;

                // Each alternate whose master id matches is written right after its master and
                // removed, and j is decremented so the element shifted into slot j is not skipped.
                // Masters M1 and M2 with alternates A of M2 and B of M1 give M1, B, M2, A.
                for (int j = 0; j < alternateDocuments.size(); j++)
                {
                    DocumentEntity document = (DocumentEntity)alternateDocuments.get(j);
                    if (masterDocument.getId().equals(document.getMasterId()))
                    {
                        documents[di++] = document;
                        alternateDocuments.remove(j--);
                    }
                }
            }
            // Alternates whose master is not in the array follow at the end; any remaining slots
            // are cleared.
            for (int j = 0; j < alternateDocuments.size(); j++)
                documents[di++] = (DocumentEntity)alternateDocuments.get(j);
            while (di < documents.length)
                documents[di++] = null;

            for (int i = 0; i < documents.length; i++)
            {
                DocumentEntity document = documents[i];

                // The d[i] label carries the slot index the shell sees in d.
                sb.append('\n').append(padLeft("d[" + i + ']', 6)).append(' ');
                if (document == null)
                {
                    sb.append("<none>");
                }
                else
                {
                    sb.append(document.getId());
                    Identifier masterDocId = document.getMasterId();
                    // Masters get null here, so masterIdToString shows <master> in the Master
                    // column.
                    if (document.isMaster())
                        masterDocId = null;
                    sb.append(' ').append(padRight(masterIdToString(masterDocId), 22));
                    sb.append(' ').append(padRight(editKeyToString(document.getEditKey(), document.getEditKeyFingerprint()), 26));
                    sb.append(' ').append(padRight(document.getActivityGenerationNumber(), 6));

                    // The latest reachable and server-ratified ids are handed to flagsToString so
                    // each version row can be marked against them.
                    Identifier latestReachableVersionId = null;
                    VersionEntity latestReachableVersion = document.getLatestReachableVersion();
                    if (latestReachableVersion != null)
                        latestReachableVersionId = latestReachableVersion.getId();

                    Identifier serverRatifiedVersionId = document.getServerRatifiedVersionId();

                    VersionEntity[] versions = DebugVersions.sort(document.getVersions());
                    // The first version continues the document's row; prefix1 then starts each
                    // later version on a new line indented under the version columns.
                    String prefix1 = " ";
                    for (int j = 0; j < versions.length; j++)
                    {
                        VersionEntity version = versions[j];

                        sb.append(prefix1).append(DebugVersions.flagsToString(version, serverRatifiedVersionId, latestReachableVersionId));
                        sb.append(' ').append(padRight(Debug.versions.toStringBrief(version), 26));
                        sb.append(' ').append(padRight(Debug.identities.toStringBrief(version.getAuthorId()), 22));

                        prefix1 = "\n                                                                                       ";
                        List files = version.getOsFiles();
                        List emails = version.getEmails();
                        if (files.isEmpty() && emails.isEmpty())
                        {
                            sb.append(" --- <none>");
                        }
                        else
                        {
                            // prefix2 keeps the first file or email on the version's line and puts
                            // each later one on its own line under the Files column; files are
                            // listed before emails.
                            String prefix2 = " ";
                            OsFileEntity[] fileEntities = DebugFiles.sort(files);
                            for (int k = 0; k < fileEntities.length; k++)
                            {
                                OsFileEntity fileEntity = fileEntities[k];

                                sb.append(prefix2).append(DebugFiles.flagsToString(fileEntity));
                                sb.append(' ').append(padRight(Debug.files.toStringBrief(fileEntity), 27).trim());
                                prefix2 = "\n                                                                                                                                             ";
                            }
                            EmailEntity[] emailEntities = DebugEmails.sort(emails);
                            for (int k = 0; k < emailEntities.length; k++)
                            {
                                EmailEntity emailEntity = emailEntities[k];

                                sb.append(prefix2).append(DebugEmails.flagsToString(emailEntity));
                                sb.append(' ').append(padRight(Debug.emails.toStringBrief(emailEntity), 27).trim());
                                prefix2 = "\n                                                                                                                                             ";
                            }
                        }
                        // This prefix2 indents the predecessor, contributor and derivative lines,
                        // which follow all files and emails of the version.
                        String prefix2 = "\n                                                                                           ";
                        // A predecessor line is printed only for a version with sequence 1 that
                        // names a predecessor.
                        if (version.getSequence() == 1 && version.getPredecessorId() != null)
                        {
                            sb.append(prefix2).append("<-- Predecessor ");
                            sb.append(Debug.versions.toStringBrief(version.getPredecessorId()));
                        }

                        List contributorList = version.getContributorRelatedVersions();
                        RelatedVersionEntity[] contributors = DebugRelatedVersions.sort(contributorList);
                        for (int k = 0; k < contributors.length; k++)
                        {
                            RelatedVersionEntity relatedVersion = contributors[k];

                            sb.append(prefix2).append("<-- Contributor ");
                            sb.append(Debug.versions.toStringBrief(relatedVersion.getContributorVersionId()));

                            // [isParent] marks contributor links that are flagged as parents; the
                            // derivative loop below does the same.
                            if (relatedVersion.isParent())
                                sb.append(" [isParent]");
                        }
                        List derivativeList = version.getDerivedRelatedVersions();
                        RelatedVersionEntity[] derivatives = DebugRelatedVersions.sort(derivativeList);
                        for (int k = 0; k < derivatives.length; k++)
                        {
                            RelatedVersionEntity relatedVersion = derivatives[k];

                            sb.append(prefix2).append("--> Derivative  ");
                            sb.append(Debug.versions.toStringBrief(relatedVersion.getDerivedVersionId()));

                            if (relatedVersion.isParent())
                                sb.append(" [isParent]");
                        }
                    }
                }

                // When a FileArchiveService is present, the ratification history of each document
                // is requested, and any failure is printed with its stack trace and appended under
                // that row, whereas toStringRaw discards it.
                if (document != null && context.containsService(FileArchiveService.class))
                {
						try {
							  document.getRatificationVersionHistory();
						}
						catch (Exception e)
						{
							  e.printStackTrace();
							  sb.append('\n').append(e.toString());
						}
                }
            }
        }
        return sb.toString();
    }

    public String authorToString(Identifier authorId)
    {
        // A null author renders as <straggler>.
        return (authorId == null ? "<straggler>" : Debug.identities.toStringBrief(authorId));
    }

    public String editKeyToString(Identifier editKey)
    {
        // A null edit key renders as <anyone>; other keys are formatted by Debug.identities.
        return (editKey == null ? "<anyone>" : Debug.identities.toStringBrief(editKey));
    }

    public String editKeyToString(Identifier editKey, int editKeyFingerprint)
    {
        // Joins the key text and the fingerprint with a dot, so a null key with fingerprint 3
        // gives <anyone>.3.
        return (editKeyToString(editKey) + '.' + editKeyFingerprint);
    }

    public String masterIdToString(Identifier masterId)
    {
        // A null id shows <master>; non-null ids are formatted by Debug.identities.
        return (masterId == null ? "<master>" : Debug.identities.toStringBrief(masterId));
    }

    /**
     * Compares created timestamps only when both entries are non-null; ties and any null entry
     * fall through to compareEntity, which decides the final order.
     */
    private static class MyComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            DocumentEntity e1 = (DocumentEntity)o1;
            DocumentEntity e2 = (DocumentEntity)o2;

            int result = 0;
            if (e1 != null && e2 != null)
            {
                result = compareLong(e1.getCreatedTimestamp(), e2.getCreatedTimestamp());
            }

            if (result == 0)
                result = compareEntity(e1, e2);

            return (result);
        }
    }
}
