package com.jalteza.domain.document.command;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentManager;
import com.jalteza.domain.document.FileActivityManager;
import com.jalteza.domain.document.dto.DocumentDTO;
import com.jalteza.domain.document.event.RatifyDocumentEvent;
import com.jalteza.domain.document.event.UpdateLastRatifiedTimestampEvent;
import com.jalteza.domain.document.remotable.DocumentMessenger;
import com.jalteza.domain.document.remotable.DocumentPollReply;
import com.jalteza.domain.document.remotable.DocumentPollRequest;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.query.EntityQuery;
import com.jalteza.domain.group.ProjectManager;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.ServiceCommunicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Command to check with the server if it has later versions of any documents that the local
 * state has prevously been successfully ratified against. This command will gather all the
 * information to be sent to the server and optionally raise a {@link RatifyDocumentEvent}
 * if anything is out of date.
 */
public class IsRatifyServerUpdateRequiredCommand extends DocumentCommandImpl {
    /**
     * Logger for poll progress; most output is built only when debug logging is enabled.
     */
    private static final Logger logger = Logger.getLogger(IsRatifyServerUpdateRequiredCommand.class);

    /**
     * Optional extra document to poll; null means only the recent, project and dirty-edit-key
     * documents are sent.
     */
    private Identifier docId;

    /**
     * @see #IsRatifyServerUpdateRequiredCommand(Context, Identifier)
     */
    public IsRatifyServerUpdateRequiredCommand(Context context) {
        // With no document id, no extra document is added to the request.
        this(context, null);
    }

    /**
     * Constructor
     *
     * @param context to work in.
     * @param docId of the document that we are trying to update. This argument may be null. If
     * non-null, will be added to the list of documents to be sent to the server.
     */
    public IsRatifyServerUpdateRequiredCommand(Context context, Identifier docId) {
        super(context);
        this.docId = docId;
    }

    /**
     * Returns FALSE without dispatching anything when there is no local identity or the server
     * cannot be reached. Returns TRUE once a poll reply was handled, whether or not anything was
     * outdated.
     */
    public Object execute() throws ApplicationException {
        long startTime = System.currentTimeMillis();
        // Precondition: the command must be executable before any service is looked up.
        Verify.state(canExecute());

        DocumentManager documentManager = (DocumentManager) context.getService(DocumentManager.class);

        DocumentMessenger documentMessenger = (DocumentMessenger) context.getService(DocumentMessenger.class);
        IdentityManager identityManager = (IdentityManager) context.getService(IdentityManager.class);
        IdentityEntity localIdentity = identityManager.getLocalIdentity();

        // The request is keyed by the local identity id, so without one nothing is polled.
        if (localIdentity == null || localIdentity.getId() == null) {
            logger.debug("Cannot build IsRatifyServerUpdateRequiredRequest because there is no local identity.");
            return Boolean.FALSE;
        }

        DocumentPollRequest request;
        request = new DocumentPollRequest(localIdentity.getId());
        {
            // Documents from every source are gathered in this set, so a document that is recent,
            // in a project and dirty is sent once, per DocumentEntity equality.
            Set documentsToPoll = documentManager.getRecentDocuments();
            
            // Add the documents of all projects as well
            {
                ProjectManager projectManager = (ProjectManager) context.getService(ProjectManager.class);
                documentsToPoll.addAll(projectManager.getProjectsDocuments());
            }
            
            // Add documents whose edit key fingerprint is marked dirty or unknown
            {
                EntityContext entityContext = (EntityContext) context.getContext(EntityContext.class);
                Query query = new EntityQuery(entityContext, new Class[] {DocumentDTO.class});
                // Both fingerprint values are pushed as separate terms.
                query.pushFilterTerm(DocumentDTO.EDIT_KEY_FINGERPRINT, "=", DocumentDTO.DIRTY_FINGERPRINT);
                query.pushFilterTerm(DocumentDTO.EDIT_KEY_FINGERPRINT, "=", DocumentDTO.UNKNOWN_FINGERPRINT);
                // The two pushed terms are joined so a document matching either value is returned.
                query.orFilterTerms();
                List docsWithDirtyEditKeys = query.executeImmediate();
                if (logger.isDebugEnabled()) {
                    // Logged before the dirty documents are added, so this count covers recent and
                    // project documents only.
                    logger.debug(buildDocumentsLogString("recent documents", documentsToPoll));
                    logger.debug(buildDocumentsLogString("documents with dirty edit keys", docsWithDirtyEditKeys));
                }
                documentsToPoll.addAll(docsWithDirtyEditKeys);
            }
            
            for (Iterator i = documentsToPoll.iterator(); i.hasNext();) {
                DocumentEntity result = (DocumentEntity) i.next();
                request.addDocument(result);
            }

            if (docId != null) {
                // Added after the set is copied into the request, so this document is sent even if
                // it is in none of the other sources.
                request.addDocument(getDocumentManager().findDocument(docId));
            }
        }
        
        // check to see if the families of any of the recent, project, edit dirty, and docid'd 
        // documents have changed
        addExtendedFamilies(request);
        
        // only log line item details when we are at debug level
        if (logger.isDebugEnabled()) {
            request.log(logger, Priority.DEBUG);
        }
        DocumentPollReply reply;
        try {
            reply = documentMessenger.documentPoll(request);
            if (logger.isDebugEnabled()) {
                reply.log(logger, Priority.DEBUG);
            }
            // Wrapped as a List so it can be passed to the event and to removeAll below.
            List outdatedDocIds = Arrays.asList(reply.getOutdatedDocumentIds());

            // ratify when documents are outdated or when there is file activity queued for the server
            FileActivityManager fileActivityManager = (FileActivityManager) context.getService(FileActivityManager.class);
            Set documentsWithQueuedActivity = fileActivityManager.getActivityToSendToServer();
            // A ratify is also needed when activity is queued for the server, so the event may
            // carry an empty outdated list.
            if (!outdatedDocIds.isEmpty() || !documentsWithQueuedActivity.isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Dispatching a RatifyDocumentEvent for documents " + outdatedDocIds);
                }
                new RatifyDocumentEvent(context, outdatedDocIds).dispatchAsynchronously();
            }

            // update the last ratified timestamps for documents not listed as outdated
            Set uptodateDocIds = new HashSet(Arrays.asList(request.getDocumentIds()));
            // Up-to-date ids are the requested ids minus the outdated ones. With requested {A, B,
            // C} and outdated [B], timestamps are updated for A and C.
            uptodateDocIds.removeAll(outdatedDocIds);
            // Dispatched on every successful poll, even when the set is empty.
            new UpdateLastRatifiedTimestampEvent(context, uptodateDocIds).dispatchAsynchronously();

        } catch (ServiceCommunicationException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to communicate with server", e);
            }
            // Only communication failures are swallowed; any other ApplicationException
            // propagates. Neither event is dispatched on this path.
            return Boolean.FALSE;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("execute time " + (System.currentTimeMillis() - startTime) + " mills to poll");
        }
        return Boolean.TRUE;
    }

    /**
     * This method takes the documents of the request and adds the master and
     * all the alternates of each, if any exist.
     * <b><code>The performance of this looks unbelievably bad. It hits the
     * DB for each requested document.</code></b>
     *
     * @param request to add extended families to.
     */
    private void addExtendedFamilies(DocumentPollRequest request) {
        // first build set of all requested documents
        Set requestedDocIds = new HashSet(Arrays.asList(request.getDocumentIds()));

        // Only family members not already requested come back, so existing request entries are not
        // added a second time.
        Set extendedFamily = getExtendedFamilies(requestedDocIds, getDocumentManager());
        for (Iterator i = extendedFamily.iterator(); i.hasNext();) {
            DocumentEntity doc = (DocumentEntity) i.next();
            request.addDocument(doc);
        }
    }

    /**
     * Extended family members for the requested doc ids are the masters and
     * alternates of the requested documents that are not explicitly included
     * in the requested doc ids.
     */
    private static Set getExtendedFamilies(Set requestedDocIds, DocumentManager documentManager) {
        // build result of extended families
        Set extendedFamilies = new HashSet();

        // This hits the DB for each requested document.
        Set masterDocuments = new HashSet(requestedDocIds.size());
        // The masters are collected in a set, so a master shared by several requested documents is
        // expanded once. If A and B are both alternates of M, M and its alternates are walked one
        // time.
        for (Iterator i = requestedDocIds.iterator(); i.hasNext();) {
            Identifier requestedDocId = (Identifier) i.next();
            // One lookup per requested id. Every id is expected to resolve to a document, since
            // its master is read at once.
            DocumentEntity requestedDoc = documentManager.findDocument(requestedDocId);

            // collect master documents
            masterDocuments.add(requestedDoc.getMaster());
        }

        for (Iterator i = masterDocuments.iterator(); i.hasNext();) {
            // for each master, add "not requested" versions to the set
            DocumentEntity master = (DocumentEntity) i.next();

            // only add if not explicitly included in request
            if (!requestedDocIds.contains(master.getId())) {
                // The master is skipped when it was itself requested, so the result holds only
                // relatives that are not requested.
                extendedFamilies.add(master);
            }
            for (Iterator j = master.getAlternates().iterator(); j.hasNext();) {
                DocumentEntity alternate = (DocumentEntity) j.next();
                if (!requestedDocIds.contains(alternate.getId())) {
                    extendedFamilies.add(alternate);
                }
            }
        }

        return extendedFamilies;
    }

    private static String buildDocumentsLogString(String docDescription, Collection docs) {
        StringBuffer sb = new StringBuffer(100);
        sb.append("Polling for ").append(docs.size()).append(' ').append(docDescription).append(": [");
        for (Iterator i = docs.iterator(); i.hasNext();) {
            DocumentEntity doc = (DocumentEntity) i.next();
            // Entries are separated by commas, and the closing bracket follows the last entry.
            sb.append(doc.getId()).append(i.hasNext() ? ", " : "]");
        }
        return sb.toString();
    }
}
