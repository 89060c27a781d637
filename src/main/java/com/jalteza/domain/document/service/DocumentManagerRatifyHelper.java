package com.jalteza.domain.document.service;

import com.jalteza.debug.Debug;
import com.jalteza.domain.DomainContext;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentManager;
import com.jalteza.domain.document.FileActivityEntity;
import com.jalteza.domain.document.FileActivityEntityFactory;
import com.jalteza.domain.document.FileActivityEntityRepository;
import com.jalteza.domain.document.FileActivityManager;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.domain.document.RatificationPeripheralVisionRequestSentEvent;
import com.jalteza.domain.document.RelatedVersionEntity;
import com.jalteza.domain.document.RootNode;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionEntityRepository;
import com.jalteza.domain.document.VersionNode;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.domain.document.dto.DocumentDTO;
import com.jalteza.domain.document.entity.DocumentOrigin;
import com.jalteza.domain.document.event.DocumentKnownChangedEvent;
import com.jalteza.domain.document.event.EditKeyChangedEvent;
import com.jalteza.domain.document.event.RegisterDocumentEvent;
import com.jalteza.domain.document.event.RegisterDocumentVersionEvent;
import com.jalteza.domain.document.event.UpdateLastRatifiedTimestampEvent;
import com.jalteza.domain.document.remotable.DocumentUpdate;
import com.jalteza.domain.document.remotable.DocumentUpdateReply;
import com.jalteza.domain.document.remotable.DocumentUpdateRequest;
import com.jalteza.domain.document.remotable.FileActivityUpdate;
import com.jalteza.domain.document.remotable.VersionUpdate;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.domain.monitor.GlobalServicesAvailabilityChangedEvent;
import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.ServiceCommunicationException;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.network.remotable.exception.LicenseExpiredException;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Builds document update requests for the ratification server and applies the reply to local
 * documents, versions, file activity and edit keys. It also listens for service availability
 * changes, which gate ratify(List).
 */
public class DocumentManagerRatifyHelper implements EventConsumer
{
	private static final Logger logger = Logger.getLogger(DocumentManagerRatifyHelper.class);
	
	private final DocumentManagerImpl docManager;
	private final IdentityManager identityManager;
	private final IdentityEntityRepository identityRepository;
	private final DocumentFileStore fileStore;
	private final OsFileEntityRepository osFileRepository;
	private final VersionEntityRepository versionRepository;
	private final FileActivityManager fileActivityManager;
	private final FileActivityEntityRepository fileActivityRepository;
	private final FileActivityEntityFactory fileActivityFactory;
	/**
	 * Starts false, so ratify(List) sends nothing until a GlobalServicesAvailabilityChangedEvent
	 * reports a connection. updateServer does not read this flag.
	 */
	private boolean isConnected=false;
	
	public DocumentManagerRatifyHelper(DocumentManagerImpl documentManager)
	{
		this.docManager = documentManager;
		DomainContext context = documentManager.getContext();
		this.identityManager = (IdentityManager)context.getService(IdentityManager.class);
		this.identityRepository = (IdentityEntityRepository)context.getService(IdentityEntityRepository.class);
		this.fileStore = (DocumentFileStore)context.getService(DocumentFileStore.class);
		this.osFileRepository = (OsFileEntityRepository)context.getService(OsFileEntityRepository.class);
		this.versionRepository = (VersionEntityRepository)context.getService(VersionEntityRepository.class);
        this.fileActivityManager = (FileActivityManager)context.getService(FileActivityManager.class);
        this.fileActivityRepository = (FileActivityEntityRepository)context.getService(FileActivityEntityRepository.class);
        this.fileActivityFactory = (FileActivityEntityFactory)context.getService(FileActivityEntityFactory.class);

        // Registration makes handleConnectionChange receive availability events, which keep
        // isConnected current.
        context.getEventBus().register(this, GlobalServicesAvailabilityChangedEvent.class);
    }


    public void handleConnectionChange(GlobalServicesAvailabilityChangedEvent event)
    {
        isConnected = event.isConnected();
        if(logger.isDebugEnabled()) logger.debug("DocumentManagerRatifyHelper.handleConnectionChange isConnected = " + isConnected);
    }

    private boolean isConnected()
    {
        if(logger.isDebugEnabled()) logger.debug("DocumentManagerRatifyHelper.isConnected = " + isConnected);
        return isConnected;
    }


    /**
     * Builds one request from every document with unratified versions and sends it without
     * checking isConnected. The count returned by processRequest is discarded here.
     */
    public void updateServer() throws ApplicationException
    {
        DocumentUpdateRequest request = createUpdateRequest();

        //grab the subset of documents that have unratified versions
        Set ids = docManager.findUnratifiedDocumentIds();

        // A failure on one document is logged and skipped, so the other documents still go into
        // the request.
        for (Iterator it2=ids.iterator(); it2.hasNext();)
        {
            Identifier documentId = (Identifier)it2.next();
            try
            {
                DocumentEntity doc = docManager.findDocument(documentId);
                // Only traverseDocument adds to the request here. A document is added on its own
                // only when its fingerprint is -1 or -2, unlike ratify(List), which always adds
                // it.
                traverseDocument(request, doc);
            }
            catch(RuntimeException e)
            {
                logger.error("Error building info to ratify:", e);
            }
        }

        processRequest(request);

    }


    public int ratify(DocumentEntity document) throws ApplicationException
    {
        List list = new ArrayList();
        list.add(document.getId());
        return ratify(list);
    }

    public int ratify(Identifier identifier) throws ApplicationException
    {
    	Verify.argument(identifier != null, "The ratifiedDocument id cannot be null");
    	
        List list = new ArrayList();
        list.add(identifier);
        return ratify(list);
    }

    /**
     * Uses the passed in list to build an update request
     * @param identifiers
     * @return number of documents updated
     * @throws ApplicationException
     */
    public int ratify(List identifiers) throws ApplicationException
    {
        int returnCount = 0;
        
        if(isConnected())
        {
            DocumentUpdateRequest request = createUpdateRequest();

            for(Iterator it = identifiers.iterator(); it.hasNext();)
            {
                Identifier docId = (Identifier)it.next();
                // The result is used without a null check, so every identifier must name a stored
                // document.
                DocumentEntity doc = docManager.findDocument(docId);

                //add to the request
                request.addDocument(doc);

                //go through the version history
                traverseDocument(request, doc);
            }

            returnCount = processRequest(request);
        }

        return returnCount;

    }

	/**
	 * Only master documents contribute file activity. Activity queued against a non-master is not
	 * sent.
	 */
	private void addFileActivity(DocumentUpdateRequest request, DocumentEntity doc)
	{
		if(doc.isMaster())
		{
			//add all activity for the specified document
			List list = fileActivityManager.getActivityToSendToServer(doc);
			request.addFileActivities(list);
		}
	}

    protected DocumentUpdateRequest createUpdateRequest() throws ApplicationException
    {
        MachineEntity machine = docManager.getIdentityManager().getLocalMachine();
        return new DocumentUpdateRequest(docManager.getKeyManager(), machine, null);
    }

    /**
     * Extra documents are added before the empty check, so a request that started empty is still
     * sent when recent documents or queued activity exist. The peripheral vision event is
     * dispatched even if the license check below stops the send.
     */
    private int processRequest(DocumentUpdateRequest request) throws ApplicationException
    {
		Verify.argumentNotNull(request, "request");

        addPeripheralVision(request);
        addQueuedFileActivities(request);
        // Runs after the two additions above, so the masters and alternates of recent documents
        // are included as well.
        addExtendedFamilies(request);

        if (logger.isDebugEnabled())
        {
            request.log(logger, Priority.DEBUG, docManager.getIdentityManager().getLocalMachine());

            if (Debug.ratifyRequests != null)
				logger.debug(Debug.ratifyRequests.toStringSummary(request));
        }

        IdentityEntity identity = docManager.getIdentityManager().getLocalIdentity();
        // The license is checked locally before any network call. A server rejection is handled
        // separately below.
        if (identity.getLicense().isExpired())
        {
            logger.debug("   Document update request not sent because license has expired");
            return -1;
        }

        if (request.getDocumentUpdates().isEmpty())
        {
            logger.debug("   Document update request not needed");
            return 0;
        }

        DocumentUpdateReply reply;

        try
        {
            // Only license and communication failures are turned into -1. Any other
            // ApplicationException propagates to the caller.
            reply = docManager.getMessenger().documentUpdate(request);
        }
        catch (LicenseExpiredException e)
        {
            logger.warn("   Unable to ratify, license rejected by ratification server: " + e);
            return -1;
        }
        catch (ServiceCommunicationException e)
        {
            logger.debug("   Unable to ratify, user is offline: " + e);
            return -1;
        }

        // Some interesting logging
        if (logger.isDebugEnabled())
        {
            reply.log(logger, Priority.DEBUG);

            if (Debug.ratifyReplies != null)
				logger.debug(Debug.ratifyReplies.toStringSummary(reply));
        }

        Collection updates = reply.getDocumentUpdates();
        for (Iterator it = updates.iterator(); it.hasNext();)
        {
            DocumentUpdate newDocument = (DocumentUpdate)it.next();
            if(logger.isDebugEnabled()) logger.debug("DocumentManagerRatifyHelper.processRequest got a reply for " + newDocument);

            // The edit key identity must exist before a document can be created with that key
            // below.
            docManager.ensureIdentityExists(newDocument.getEditKey());
            DocumentEntity ratifiedDocument = docManager.getDocumentRepository().find(newDocument.getDocumentId());
            
           // Documents first seen in this reply are created here, with an origin worked out before
           // any of their versions are applied.
           if(null == ratifiedDocument)
           {
               // First time seen.  Record as much information as is available, this time around.
               DocumentOrigin origin = determineDocumentOrigin(newDocument, reply);
               ratifiedDocument = docManager.getDocumentFactory().create(newDocument.getDocumentId(), null, origin, newDocument.getEditKey(), newDocument.getEditKeyFingerprint());
           }
   			// The master id from the server always overwrites the local one, for new and known
   			// documents alike.
   			ratifiedDocument.setMasterId(newDocument.getMasterId());

   			// Update all versions and files after any server conflict resolution
            ratifyReplyVersions(reply, newDocument, ratifiedDocument, newDocument.getVersionUpdates());
            
            processFileActivity(newDocument);
        }

        // Both sets are merged, so documents that were sent but are missing from the reply still
        // get their last ratified timestamp updated.
        Set docsToUpdateTime = new HashSet();
        docsToUpdateTime.addAll(request.getDocumentIds());
        docsToUpdateTime.addAll(reply.getDocumentIds());

        UpdateLastRatifiedTimestampEvent updateTimestampEvent = new UpdateLastRatifiedTimestampEvent(docManager.getContext(), docsToUpdateTime);
        updateTimestampEvent.dispatchAsynchronously();

        return updates.size();
    }


	/**
	 * Uses the document ids in the request at the time of the call. Documents added by this method
	 * are not expanded again.
	 */
	private void addExtendedFamilies(DocumentUpdateRequest request)
	{
		Set ratifiedDocIds = request.getDocumentIds();

        Set extendedFamilies = getExtendedFamilies(ratifiedDocIds, docManager);

        for (Iterator it = extendedFamilies.iterator(); it.hasNext();)
        {
            DocumentEntity doc = (DocumentEntity)it.next();
            request.addDocument(doc);
        }
	}

	/**
	 * Given a set of document ids, returns the masters of those documents together with the
	 * alternates of each master, leaving out any document whose id is already in the set.
	 * @param ratifiedDocIds Set of document ids that have their versions ratified
	 * @param documentManager Pass in the instance of the document manager this is referencing
	 * @return extended family list of documents
	 */
	private static Set getExtendedFamilies(Set ratifiedDocIds, DocumentManager documentManager)
	{
		Set extendedFamilies = new HashSet();
        // collect the master of every requested document
        Set masters = new HashSet(ratifiedDocIds.size());
        for (Iterator it = ratifiedDocIds.iterator(); it.hasNext();)
        {
            Identifier docId = (Identifier)it.next();
            DocumentEntity ratifiedDoc = documentManager.findDocument(docId);
            DocumentEntity master = ratifiedDoc.getMaster();
            masters.add(master);
        }

		for (Iterator it = masters.iterator(); it.hasNext();)
		{
			DocumentEntity master = (DocumentEntity)it.next();
			if (!ratifiedDocIds.contains(master.getId()))
				extendedFamilies.add(master);

			for (Iterator it2 = master.getAlternates().iterator(); it2.hasNext();)
			{
				DocumentEntity alternate = (DocumentEntity)it2.next();

				if (!ratifiedDocIds.contains(alternate.getId()))
				    extendedFamilies.add(alternate);
			}
		}
		return extendedFamilies;
	}

	/**
	 * The manager returns documents with pending activity. addFileActivity then drops the
	 * non-masters among them.
	 */
	private void addQueuedFileActivities(DocumentUpdateRequest request)
	{
        //add queued write activity
        Set set = fileActivityManager.getActivityToSendToServer();
        for (Iterator it = set.iterator(); it.hasNext();)
        {
            DocumentEntity doc = (DocumentEntity)it.next();
            addFileActivity(request, doc);
        }
	}

	/**
	 * The activity generation number is stored for every reply document. For a non-master, all
	 * activity recorded for this machine is deleted and the server's activity updates are not
	 * applied.
	 */
	private void processFileActivity(DocumentUpdate newDocument)
	{
        DocumentEntity wrkDoc = docManager.findDocument(newDocument.getDocumentId());
        wrkDoc.setActivityGenerationNumber(newDocument.getFileActivityGenerationNumber());
        if(!wrkDoc.isMaster())
        {
    		List slaveList = fileActivityRepository.find(wrkDoc.getId(), identityManager.getLocalMachine().getId());
    		for (Iterator it = slaveList.iterator(); it.hasNext();)
            {
            	FileActivityEntity activity = (FileActivityEntity)it.next();
            	activity.registerForDelete();
            }
		}
		else
        {
			//if it is a master document, then remove queued unratified activity whose version belongs to another document
			List list = fileActivityRepository.findQueuedUnratified(newDocument.getDocumentId(), identityManager.getLocalMachine().getId());
			for (Iterator it = list.iterator(); it.hasNext();)
            {
				FileActivityEntity activity = (FileActivityEntity)it.next();
				if(!activity.getVersion().getDocumentId().equals(newDocument.getDocumentId()))
					activity.registerForDelete();
			}
			
            Collection fileActivityUpdates = newDocument.getFileActivityUpdates();
    		for (Iterator it = fileActivityUpdates.iterator(); it.hasNext();)
            {
                FileActivityUpdate fileActivity = (FileActivityUpdate)it.next();
            	
                // Each update is handled by exactly one of these two calls, because each returns
                // early for the other machine kind.
                processLocalActivity(wrkDoc, fileActivity);
                
                processRemoteActivity(wrkDoc, fileActivity);
            }
		}
	}

	/**
	 * Keeps at most one server activity per document and remote machine. An existing one is moved
	 * to the reported version; otherwise a new one is created.
	 */
	private void processRemoteActivity(DocumentEntity wrkDoc, FileActivityUpdate fileActivity)
	{
    	//local activity is handled by processLocalActivity
    	if(fileActivity.getMachineId().equals(identityManager.getLocalMachine().getId()))
        {
        	return;
    	}

        docManager.ensureIdentityExists(fileActivity.getIdentityId());

        VersionEntity wrkVersion = docManager.getVersionRepository().find(fileActivity.getVersionId());
        // Throws if the reported version belongs to another document. The version must already
        // exist locally, which ratifyReplyVersions ensures for reply versions.
        Verify.state(wrkDoc.equals(wrkVersion.getDocument()));

    	FileActivityEntity serverActivity = fileActivityRepository.findServer(wrkVersion.getDocument().getId(), fileActivity.getMachineId());
    	
        if(serverActivity != null)
        {
			// the same document updated by another master.  assuming the versionupdate was processed, the version sequence should be the same
            serverActivity.setVersionId(wrkVersion.getId());
            serverActivity.setVersionSequence(wrkVersion.getSequence());
			serverActivity.setCategoryServer();
        	serverActivity.setGenerationNumber(fileActivity.getGenerationNumber());
        }
		else
        {
            //create a current server activity
        	serverActivity = fileActivityFactory.createServer(
            		fileActivity.getIdentityId(), 
        			fileActivity.getMachineId(), 
					wrkVersion.getDocumentId(), 
					wrkVersion.getId(), 
					wrkVersion.getSequence(),
					fileActivity.getActivityType(), 
					fileActivity.getActivityTimestamp());
        	serverActivity.setGenerationNumber(fileActivity.getGenerationNumber());
        }
	}

	/**
	 * Reconciles this machine's activity with the server's view of the reported version. With
	 * reply version V at sequence 3: sequence 2 is deleted, sequence 3 with id V is reused,
	 * sequence 3 with another id is deleted, and sequence 4 is left as is.
	 */
	private void processLocalActivity(DocumentEntity wrkDoc, FileActivityUpdate fileActivity)
	{
    	//ignore if the activity was not local
    	if(!fileActivity.getMachineId().equals(identityManager.getLocalMachine().getId()))
        {
        	return;
    	}
    	//check that the version id matches the current document
        VersionEntity wrkVersion = docManager.getVersionRepository().find(fileActivity.getVersionId());
        Verify.state(wrkDoc.equals(wrkVersion.getDocument()), "Version " + wrkVersion.getId() + " document " + wrkVersion.getDocumentId() + " does not match document " + wrkDoc.getId());

        FileActivityEntity currentActivity = null;

        //drop local activity for older or different versions, keep the one for this version
        List list = fileActivityRepository.find(wrkDoc.getId(), identityManager.getLocalMachine().getId());
        for (Iterator it = list.iterator(); it.hasNext();)
        {
            FileActivityEntity localActivity = (FileActivityEntity)it.next();
        	if(localActivity.getVersionSequence() < wrkVersion.getSequence())
            {
				localActivity.registerForDelete();
        	}
            else if(localActivity.getVersionSequence() == wrkVersion.getSequence())
            {
        		if(localActivity.getVersionId().equals(wrkVersion.getId()))
                {
            		// If several activities match the same version, the last one found is reused
            		// and the others stay.
            		currentActivity = localActivity;

            	}
				else
					localActivity.registerForDelete();
			}
        }
        
        if (currentActivity != null)
        {
			// the same document updated by another master.  assuming the versionupdate was processed, the version sequence should be the same
            currentActivity.setDocumentId(wrkVersion.getDocumentId());
			currentActivity.setVersionSequence(wrkVersion.getSequence());
			currentActivity.setCategoryServer();
        	currentActivity.setGenerationNumber(fileActivity.getGenerationNumber());
        }
        else
        {
            //create a current server activity
        	currentActivity = fileActivityFactory.createServer(
            		fileActivity.getIdentityId(), 
        			fileActivity.getMachineId(), 
					wrkVersion.getDocumentId(), 
					wrkVersion.getId(), 
					wrkVersion.getSequence(),
					fileActivity.getActivityType(), 
					fileActivity.getActivityTimestamp());
        	currentActivity.setGenerationNumber(fileActivity.getGenerationNumber());
        }
	}

	/**
	 * Called only for documents not yet stored locally. The checks run in a fixed order: lacking
	 * keys or lacking the latest version before the reply outrank keys or versions lost through
	 * server conflict resolution.
	 */
	DocumentOrigin determineDocumentOrigin(DocumentUpdate newDocument, DocumentUpdateReply reply)
    {
        List newDocUpdates = newDocument.getVersionUpdates();
        // UNKNOWN is returned when the reply has no versions, the first version is not stored
        // locally, or its author is not the local identity.
        if (newDocUpdates.isEmpty())
            return DocumentOrigin.UNKNOWN;

        // If the version we currently have stored and the version we currently have ratified have
        // already diverged, then we are unable to tell which is correct.  Cannot detect problem.
        // Moreover, the assumption is that version corruption is unlikely, thus the check will be
        // against the first update listed.
        VersionUpdate newVersionFirst = (VersionUpdate) newDocUpdates.get(0);
        VersionEntity versionBefore = versionRepository.find(newVersionFirst.getVersionId());
        if (null == versionBefore)
            return DocumentOrigin.UNKNOWN;
        IdentityEntity author = versionBefore.getAuthor();
        if (null == author || !author.isLocalIdentity())
            return DocumentOrigin.UNKNOWN;

        // Check current open document edit bindings compared to what the server last ratified.
        // Would not differ for non-ratification processing, not a deliberate edit.  Unbind or versus bind?
        DocumentEntity documentBefore = versionBefore.getDocument();
        // The earlier document may be absent from the reply. The helpers then compare against
        // local state only.
        DocumentUpdate documentUpdate = reply.getDocumentUpdate(documentBefore.getId());
        DocumentOrigin controlOrigin = determineDocumentControlOrigin(documentBefore, documentUpdate);
        if (DocumentOrigin.LACK_KEYS.equals(controlOrigin))
            return DocumentOrigin.LACK_KEYS;

        // Check current open document version selection against what the server last ratified.
        // Would not differ for non-ratification processing, not deliberate.  Unsync or conflict?
        DocumentOrigin versionOrigin = determineDocumentVersionOrigin(versionBefore, documentBefore, documentUpdate);
        if (DocumentOrigin.LACK_LATEST.equals(versionOrigin))
            return DocumentOrigin.LACK_LATEST;

        // Check the results of server conflict resolution for unbindings.  Would mean loosing
        // full control either when setting bindings after edit key modification, or during
        // generation when editing a copy of an alternate.  unbinding or conflict with dependend?
        if (DocumentOrigin.LOST_KEYS.equals(controlOrigin))
            return DocumentOrigin.LOST_KEYS;

        // Check the results of server conflict resolution for changed versions.  Might occur
        // during editing of a preferred version of a copy of an alternate.  conflict or unsync?
		if (DocumentOrigin.LOST_LATEST.equals(versionOrigin))
            return DocumentOrigin.LOST_LATEST;

        // None of the known causes matched.
        else
            return DocumentOrigin.UNEXPECTED;
    }

    /**
     * A null edit key counts as full local control. LACK_KEYS means another user held the key
     * before the reply. LOST_KEYS means the reply hands the key to another user: a null key before
     * and another user's key after gives LOST_KEYS.
     */
    private DocumentOrigin determineDocumentControlOrigin(DocumentEntity documentBefore, DocumentUpdate documentReply)
    {
        Identifier beforeEditKey = documentBefore.getEditKey();
        Identifier afterEditKey;
        if (null == documentReply)
        {
            // Without a reply entry, the key after is taken to be unchanged, so only LACK_KEYS or
            // DELIBERATE can result.
            afterEditKey = beforeEditKey;
        }
        else
            afterEditKey = documentReply.getEditKey();

        Identifier localUserId = identityManager.getLocalIdentity().getId();
        if (null != beforeEditKey && !beforeEditKey.equals(localUserId))
            return DocumentOrigin.LACK_KEYS;
        if (null != afterEditKey && !afterEditKey.equals(localUserId))
            return DocumentOrigin.LOST_KEYS;
        else
            return DocumentOrigin.DELIBERATE;
    }

    /**
     * Only ever returns LACK_LATEST or LOST_LATEST. With the server last ratifying sequence 4: a
     * selected sequence of 4 or less gives LACK_LATEST; sequence 6 whose nearest ratified or
     * replied ancestor is 3 gives LACK_LATEST; an ancestor at 4 or 5 gives LOST_LATEST.
     */
    private DocumentOrigin determineDocumentVersionOrigin(VersionEntity versionBefore, DocumentEntity documentBefore, DocumentUpdate documentReply)
    {
        // Cannot compare ids, this is a local pov, not the same as tracking by server.

        VersionEntity serverRatifiedBefore = documentBefore.getServerRatifiedVersion();
        if (null == serverRatifiedBefore)
        {
            // The current version is the first version ratified.  Since there is an editing parent
            // before this, then this is a lost version.
            return DocumentOrigin.LOST_LATEST;
        }

        int serverRatifiedBeforeSequence = serverRatifiedBefore.getSequence();
        if (versionBefore.getSequence() <= serverRatifiedBeforeSequence)
        {
            // An editing parent exists, but it doesn't matter because the selected version is
            // either the same or older than the version most recently ratified by the server.
            return DocumentOrigin.LACK_LATEST;
        }

        VersionEntity versionParentBefore = getLatestAncestorOnSourceDocument(versionBefore, documentReply);
        if (null == versionParentBefore)
        {
            // There is no ancestor on the source document at all.
            return DocumentOrigin.LOST_LATEST;
        }

        int parentBeforeSequence = versionParentBefore.getSequence();
        if (parentBeforeSequence < serverRatifiedBeforeSequence)
        {
            // The parent of the current version exists on the source document, but it is not the
            // latest version known to the server of that source.
            return DocumentOrigin.LACK_LATEST;
        }

        // The ancestor is at or after the version most recently ratified by the server.
        return DocumentOrigin.LOST_LATEST;
    }

    /**
     * Walks up from the parent of the given version and returns the first ancestor that is
     * ratified by the server or, when a document update is given, that the update contains.
     * Returns null if there is no such ancestor.
     *
     * @param beforeVersion The version before the reply.
     * @param replySourceDocument The document update for the source of this version in the reply.
     * @return The latest ancestor version in the before document.
     */
    private VersionEntity getLatestAncestorOnSourceDocument(VersionEntity beforeVersion, DocumentUpdate replySourceDocument)
    {
        // The walk starts at the parent, so the given version itself is never returned. With a
        // reply, a version the reply updates also ends the walk.
        VersionEntity candidateVersion = beforeVersion.getParent();
        if (null == replySourceDocument)
        {
            while (null != candidateVersion && !candidateVersion.isRatifiedByServer())
            {
                candidateVersion = candidateVersion.getParent();
            }
        }
        else
        {
            while (null != candidateVersion && !candidateVersion.isRatifiedByServer() && !replySourceDocument.containsUpdateFor(candidateVersion.getId()))
            {
                candidateVersion = candidateVersion.getParent();
            }
        }
        return candidateVersion;
    }

	/**
	 * For each reply version: create it if unknown, otherwise move it onto this document. Then
	 * clear a competing preferred sibling and mark the version preferred and ratified. The edit
	 * key is applied even when the reply has no versions.
	 */
	private void ratifyReplyVersions(DocumentUpdateReply reply, DocumentUpdate documentUpdate, DocumentEntity ratifiedDocument, List replyVersions)
			throws DocumentFileException
	{
		if (!replyVersions.isEmpty())
		{
		    boolean newKnownVersion = false;
			for (Iterator it3 = replyVersions.iterator(); it3.hasNext();)
			{
				VersionUpdate newVersion = (VersionUpdate)it3.next();
				Identifier newVersionId = newVersion.getVersionId();

				VersionEntity preferredVersion = docManager.getVersionRepository().find(newVersionId);

				if(preferredVersion == null)
                {
                	Identifier newAuthorId = newVersion.getAuthorId();
                    docManager.ensureIdentityExists(newAuthorId);

                    Identifier predecessorId = newVersion.getParentId();
                    int versionSequence = newVersion.getVersionSequence();

                	// Sequence 1 with a parent marks the first version of a split document. The
                	// parent is recorded as a related version, not as a parent id.
                	if(versionSequence == 1 && predecessorId != null)
                    {
                		preferredVersion = ratifiedDocument.addVersion((Identifier)null, 
                				newVersionId, 
                				versionSequence,
                				null, 
                				newAuthorId);
						
                        // Special case create related version
						Identifier parentDocId;
						
						// The parent document comes from the reply if present, otherwise from the stored parent version
						DocumentUpdate docUpdate = reply.getDocumentUpdateForVersion(predecessorId);
						if (docUpdate != null)
							parentDocId = docUpdate.getDocumentId();
                        else
						{
							// When the parent's document is not in the reply, it is taken from the
							// parent version stored locally, if there is one.
							VersionEntity parentVersion = docManager.getVersionRepository().find(predecessorId);
							parentDocId = parentVersion != null ? parentVersion.getDocumentId() : null;
						}

						if (parentDocId != null)
						{
							RelatedVersionEntity relatedVersion = docManager.getRelatedFactory().create(parentDocId, predecessorId, ratifiedDocument.getId(), preferredVersion.getId());
							relatedVersion.setIsParent(true);
						}
						else
							logger.warn("Could not find parent for id " + predecessorId + " while trying to add as predecessor to " + preferredVersion.getId());
                    }
                	else
                    {
						preferredVersion = ratifiedDocument.addVersion(predecessorId, newVersionId, versionSequence, null, newAuthorId);
                    }
                	newKnownVersion = true;
                    // Registration is dispatched only for versions created here, not for known
                    // versions that were moved.
                    new RegisterDocumentVersionEvent(docManager.getContext(), ratifiedDocument.getId(), ratifiedDocument.getMasterId(), versionSequence, null, false).dispatchAsynchronously();
                }
				else
                {
                	updateRatifiedVersion(reply, preferredVersion, ratifiedDocument, newVersion);
                }

				if(preferredVersion.getParentId() != null)
                {
                    VersionEntity oldPreferredVersion = docManager.getVersionRepository().find(preferredVersion.getParentId());
                    
                    // if a preferred version already exists and it is different than the new one found
                    if(oldPreferredVersion != null)
                    {
	                    VersionEntity currPreferredVersion = oldPreferredVersion.getPreferredChild();
	                    // A competing preferred child loses its flag only when it is on the same
	                    // document and not also updated in this reply. Siblings on other documents
	                    // stay preferred.
	                    if (null != currPreferredVersion && !currPreferredVersion.equals(preferredVersion))
	                    {
	                    	// check updates to find any other save this frame
	                        if (!documentUpdate.containsUpdateFor(currPreferredVersion.getId())
	                                && currPreferredVersion.getDocumentId().equals(preferredVersion.getDocumentId()))
	                        {
	                        	if(logger.isDebugEnabled())
		                        {
	                        		logger.debug("Found a collision on Preferred Child");
		                        	logger.debug("Preferred child was doc " + currPreferredVersion.getDocumentId() + 
                              					" version " + currPreferredVersion.getId() + 
                              					" seq " + currPreferredVersion.getSequence() +
                              					" status " + currPreferredVersion.getStatus() +
                              					" modified " + currPreferredVersion.getChangedTimestamp()
                              					);
                              		logger.debug("New Preferred child was doc " + preferredVersion.getDocumentId() + 
                              					" version " + preferredVersion.getId() + 
                              					" seq " + preferredVersion.getSequence() +
                              					" status " + preferredVersion.getStatus() +
                              					" modified " + preferredVersion.getChangedTimestamp()
                              					);
	                        	}
	                        	currPreferredVersion.setPreferred(false);
	                        }
	                    }
                    }
                    
				}
                else
                {
                    // We are attempting to set the root node preferred child
                	VersionEntity currRootNodePreferredChild = preferredVersion.getDocument().getLatestKnownVersion();
                	// Walks from the latest known version up to the first version of its chain,
                	// which is treated as the root node's current preferred child.
                	while(currRootNodePreferredChild != null && currRootNodePreferredChild.getParent() != null)
                    {
                		currRootNodePreferredChild = currRootNodePreferredChild.getParent();
                	}
                    if ((null != currRootNodePreferredChild && !currRootNodePreferredChild.equals(preferredVersion)))
					{
                        // check updates to find any other save this frame
						if (!documentUpdate.containsUpdateFor(currRootNodePreferredChild.getId())
                                && currRootNodePreferredChild.getDocumentId().equals(preferredVersion.getDocumentId()))
						{
                        	if(logger.isDebugEnabled())
	                        {
                        		logger.debug("Found a collision on Root Node Preferred Child");
	                       		logger.debug("Preferred child was doc " + currRootNodePreferredChild.getDocumentId() + 
	                       					" version " + currRootNodePreferredChild.getId() + 
	                       					" seq " + currRootNodePreferredChild.getSequence() +
	                      					" status " + currRootNodePreferredChild.getStatus() +
	                      					" modified " + new Date(currRootNodePreferredChild.getChangedTimestamp()) 
	                      					);
	                       		logger.debug("New Preferred child was doc " + preferredVersion.getDocumentId() + 
	                       					" version " + preferredVersion.getId() + 
	                       					" seq " + preferredVersion.getSequence() +
	                       					" status " + preferredVersion.getStatus() +
	                       					" modified " + new Date(preferredVersion.getChangedTimestamp())
	                       					);
                        	}
							currRootNodePreferredChild.setPreferred(false);
						}
					}
				}
				// Set after any competitor is cleared. Each version in the reply wins over the
				// siblings handled before it.
				preferredVersion.setPreferred(true);

				preferredVersion.setRatificationStatusRatifiedByServer();
			}

    		// The server ratified version id changes only when the reply carries versions.
    		Identifier serverRatifiedVersionId = documentUpdate.getServerRatifiedVersionId();
            ratifiedDocument.setServerRatifiedVersionId(serverRatifiedVersionId);

            if(newKnownVersion)
            {
                DocumentKnownChangedEvent documentKnownChangedEvent = new DocumentKnownChangedEvent(docManager.getContext(), ratifiedDocument);
                documentKnownChangedEvent.dispatchAsynchronously();
            }
		}

		applyServerEditKey(documentUpdate, ratifiedDocument);
	}

	/**
	 * The fingerprint is always copied. The key and EditKeyChangedEvent change only when local and
	 * server keys differ; two null keys count as equal.
	 */
	private void applyServerEditKey(DocumentUpdate newDocument, DocumentEntity ratifiedDocument)
	{
        ratifiedDocument.setEditKeyFingerprint(newDocument.getEditKeyFingerprint());

		Identifier localEditKey = ratifiedDocument.getEditKey();
		Identifier serverEditKey = newDocument.getEditKey();

		if (null == localEditKey && null == serverEditKey || null != localEditKey && localEditKey.equals(serverEditKey))
			return;
		ratifiedDocument.setEditKeyFromServer(serverEditKey);
		EditKeyChangedEvent changedEvent = new EditKeyChangedEvent(docManager.getContext(), ratifiedDocument);
        changedEvent.dispatchAsynchronously();
	}

    /**
     * Search through all open files, then the recent files most recent first, for a file
     * of the given document.
     *
     * @param docId the id of the document we are trying to find
     * @return the OsFileEntity of the first matching file, or null if none matches.
     */
    private OsFileEntity findAssociatedOsFile(Identifier docId) throws DocumentFileException
    {
        OsFileEntity assocOsFile = null;

        // Copy the open and recent files into one list and search it in order

        List openFiles = new ArrayList(fileStore.getOpenFiles());
        List recentFiles = new ArrayList(fileStore.getRecentFiles());
        Collections.reverse(recentFiles);  // want the most recent first
        openFiles.addAll(recentFiles);

        for (Iterator it = openFiles.iterator(); it.hasNext();)
        {
            DocumentFile df = (DocumentFile) it.next();
            if (docId.equals(df.getVersionDescriptor().getDocumentId()))
            {
                // We've found the matching system file.
                assocOsFile = osFileRepository.find(df.getFile());
                break;
            }
        }
        return assocOsFile;
    }



	/**
	 * Moves a known version onto the document named by the server and repoints its relationships
	 * to that document. The relationship lists are read before the move so the loops below see the
	 * links it had before.
	 */
	private void updateRatifiedVersion(DocumentUpdateReply reply, VersionEntity preferredVersion, DocumentEntity ratifiedDocument,
									   VersionUpdate newVersion)
	{
		// Save state of current relationships.
		List contributorVersions = preferredVersion.getContributorRelatedVersions();
		List derivedVersions = preferredVersion.getDerivedRelatedVersions();
		List fileEntities = preferredVersion.getFiles();
		List genChildren = preferredVersion.getChildren();

		preferredVersion.setDocument(ratifiedDocument);

		preferredVersion.setAuthorId(newVersion.getAuthorId());

		preferredVersion.setSequence(newVersion.getVersionSequence());

		if (preferredVersion.getSequence() == 1)
		{
			// A first version has no generational parent. Any predecessor is kept only as a
			// related version, created once per predecessor and version pair.
			preferredVersion.setParentId(null);

			// If document split then create related version
			Identifier predecessorId = newVersion.getParentId();
			if (predecessorId != null)
			{
				// If not already exists
				RelatedVersionEntity relatedVersion = docManager.getRelatedRepository().find(predecessorId, preferredVersion.getId());
				if (null == relatedVersion)
				{
					// The parent document comes from the reply if present, otherwise from the stored parent version
					DocumentUpdate pv = reply.getDocumentUpdateForVersion(predecessorId);
					Identifier parentDocId;
					if (pv != null)
						parentDocId = pv.getDocumentId();
					else
					{
						VersionEntity parentVersion = docManager.getVersionRepository().find(predecessorId);
						if (parentVersion != null)
							parentDocId = parentVersion.getDocumentId();
						else
							parentDocId = null;
					}

					if (parentDocId != null)
					{
						relatedVersion = docManager.getRelatedFactory().create(parentDocId, predecessorId, ratifiedDocument.getId(), preferredVersion.getId());
						relatedVersion.setIsParent(true);
					}
					else
						logger.warn("Could not find parent for id " + predecessorId + " while trying to add as predecessor to " + preferredVersion.getId());
				}
			}
		}
		else
		{
			preferredVersion.setParentId(newVersion.getParentId());
		}

		// Detach generational children that are on other documents and not in this reply
		for (Iterator it2 = genChildren.iterator(); it2.hasNext();)
		{
			VersionEntity genChild = (VersionEntity)it2.next();

			// Children that stay on another document and are not in this reply are detached from
			// this version. Children updated in the reply keep their link.
			if (!reply.containsUpdateFor(genChild)
					&& !preferredVersion.getDocumentId().equals(genChild.getDocumentId()))
			{
				genChild.setParent(null);
			}
		}

		// Update document in contributor versions
		for (Iterator it3 = contributorVersions.iterator(); it3.hasNext();)
		{
			RelatedVersionEntity contributor = (RelatedVersionEntity)it3.next();

			contributor.setDerivedDocumentId(preferredVersion.getDocumentId());
		}

		// Update document in derived versions
		for (Iterator it4 = derivedVersions.iterator(); it4.hasNext();)
		{
			RelatedVersionEntity derivedVersion = (RelatedVersionEntity)it4.next();

			derivedVersion.setContributorDocumentId(preferredVersion.getDocumentId());
		}

		updateFileEntities(fileEntities, preferredVersion);
	}

	private void updateFileEntities(List fileEntities, VersionEntity preferredVersion)
	{
		// Update document in file versions
		for (Iterator it5 = fileEntities.iterator(); it5.hasNext();)
		{
			FileEntity fileEntity = (FileEntity)it5.next();

			fileEntity.setDocument(preferredVersion.getDocument());

			// Only non-archived OS files are re-registered. Their anchor document is set only if
			// none exists yet.
			if (fileEntity.isOsFile() && !fileEntity.isCategoryArchived()) // only ours updated
			{
                RegisterDocumentEvent registerDocumentEvent = new RegisterDocumentEvent(docManager.getContext(), ((OsFileEntity)fileEntity).getFile());
                registerDocumentEvent.dispatchAsynchronously();

                if(fileEntity.getAnchorDocumentId()==null)
                {
					// If not already set
                    fileEntity.setAnchorDocumentId(preferredVersion.getDocumentId());
                }
            }
        }
    }


    // Adds every recent document to the request
    private void addPeripheralVision(DocumentUpdateRequest request)
    {
        Set docs = docManager.getRecentDocuments();

        for(Iterator it=docs.iterator(); it.hasNext();)
        {
            try
            {
                DocumentEntity doc = (DocumentEntity)it.next();
                request.addDocument(doc);
            }
            catch(RuntimeException e)
            {
                logger.error("Error adding peripheral vision for doc", e);
            }

        }

        RatificationPeripheralVisionRequestSentEvent event = new RatificationPeripheralVisionRequestSentEvent(docManager.getContext());
        event.dispatchAsynchronously();
    }

    void traverseDocument(DocumentUpdateRequest request, DocumentEntity document)
    {
    	assert request != null;
    	assert document != null;

    	int fingerprint = document.getEditKeyFingerprint();
    	// Documents with a dirty or unknown fingerprint are added even when every version is already
    	// ratified.
    	if (fingerprint == DocumentDTO.DIRTY_FINGERPRINT || fingerprint == DocumentDTO.UNKNOWN_FINGERPRINT)
    		request.addDocument(document);

    	RootNode root = document.getRatificationVersionHistory();

		if(root.getPreferredChild() != null)
        {
			processVersionNode(request, document, root.getPreferredChild());
			processConflictChildren(request, document, root.getConflictChildren());
		}


		// Test for that documents that get added to a ratify request have something worth ratifying
		// If no children are added, then the document should have a server ratified version
		int size = request.getDocumentUpdates().size();
		if(size == 0 && document.getLatestKnownVersion() != null) // only check local saved docs
			Verify.state(document.getServerRatifiedVersion() != null, "If there is nothing to ratify then the document should have a server ratified version");
	}


	private void processConflictChildren(DocumentUpdateRequest request, DocumentEntity document, VersionNode[] conflictChildren)
    {
		if(conflictChildren != null)
        {
			for(int i=0; i<conflictChildren.length; i++)
            {
				VersionNode conflictLeave = conflictChildren[i];
				processVersionNode(request, document, conflictLeave);
			}
		}
	}

	/**
	 * Depth-first, preferred child before conflicts. Ratified versions are skipped but still
	 * descended, so unratified descendants below them are found. Recursion depth equals the length
	 * of the chain.
	 */
	private void processVersionNode(DocumentUpdateRequest request, DocumentEntity document, VersionNode versionNode)
    {
		if(versionNode != null)
        {
			if(!versionNode.getVersion().isRatifiedByServer())
				request.addVersion(versionNode.getVersion());

			processVersionNode(request, document, versionNode.getPreferredChild());
			processConflictChildren(request, document, versionNode.getConflictChildren());
		}
	}
}
