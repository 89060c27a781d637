/*
 * Registers version descriptors in the repository held by DocumentManagerImpl, whether they are
 * read from a file, carried by an email or passed in directly, and then records the matching
 * OsFileEntity or EmailEntity. Each public register method delegates to the private
 * register(VersionDescriptor, File). That method builds a RegistrationState, resolves or creates
 * the document, creates or reconciles one version or a whole chain of unratified versions, and
 * links contributor versions. Helper methods correct the descriptor through the state and set its
 * changed flag, so the file entry point can then dispatch a VersionDescriptorChangedEvent. The
 * preferred path through each document's version tree is kept by updateParent,
 * choosePreferredChild and updateToPreferredPath, and ratification and registration events are
 * dispatched asynchronously.
 */
package com.jalteza.domain.document.service;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.RelatedVersionEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.documentemail.DocumentEmail;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.domain.document.documentfile.VersionDescriptorChangedEvent;
import com.jalteza.domain.document.documentfile.VersionLink;
import com.jalteza.domain.document.dto.DocumentDTO;
import com.jalteza.domain.document.entity.DocumentOrigin;
import com.jalteza.domain.document.event.FileEntityRegisteredEvent;
import com.jalteza.domain.document.event.RatifyDocumentEvent;
import com.jalteza.domain.document.event.RegisterDocumentVersionEvent;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class contains methods for registering documentFiles, emails and
 * untracked files with the repository.
 * 
 */
public class DocumentManagerRegisterHelper {
    private static final Logger logger = Logger
	    .getLogger(DocumentManagerRegisterHelper.class);

    /**
     * Owning manager that supplies every repository, factory, the identity manager and the event
     * context used here; the helper keeps no other state between calls.
     */
    private DocumentManagerImpl docManager;

    public DocumentManagerRegisterHelper(DocumentManagerImpl docManager) {
	this.docManager = docManager;
    }

    /**
     * Does a lookup to determine if document corresponding to the
     * versionDescriptor of the given state exists within repository. If so it
     * returns it, otherwise it creates it.
     * 
     * @param state
     * @param file
     * @return
     */
    private DocumentEntity findOrCreateDocument(RegistrationState state,
	    File file) {
	// Label and uri stay null when registration has no file, as for emails and direct descriptor
	// registration, so the document is then created without a name.
	String label = null;
	String uri = null;
	if (file != null) {
	    label = file.getName();
	    uri = file.getAbsolutePath();
	}
	// The descriptor's document, author and master ids drive the lookup; a new document gets the
	// file name as its name.
	DocumentEntity document = this.findOrCreateDocument(state.versionDescriptor
		.getDocumentId(), label, state.versionDescriptor
		.getAuthorId(), state.versionDescriptor.getMasterDocId());

	// The descriptor names no master but the stored document is an alternate, so the descriptor
	// adopts the stored master id and is flagged changed, which lets the file entry point dispatch
	// a VersionDescriptorChangedEvent.
	if (state.versionDescriptor.getMasterDocId() == null
		&& !document.isMaster()) {
	    state.versionDescriptor.setMasterDocId(document.getMasterId());
	    state.versionDescriptorChanged = true;
	} else {
	    // When the descriptor names a different master than the stored one, the document is moved
	    // under that master only while it has no latest reachable version; otherwise the stored
	    // master stands and the descriptor is left as it is.
	    if (state.versionDescriptor.getMasterDocId() != null
		    && !document.getMasterId().equals(
			    state.versionDescriptor.getMasterDocId())) {
		// The four-argument overload has already called findOrCreateDocument on this master id, so
		// a document with this id has been looked up or created.
		DocumentEntity master = docManager
			.findDocument(state.versionDescriptor.getMasterDocId());
		if (document.getLatestReachableVersion() == null) {
		    document.setMaster(master);
		}
	    }
	}

	return document;
    }

    /**
     * Does a lookup to determine if document corresponding to the given
     * documentId exists within repository. If so it returns it, otherwise it
     * creates it.
     * 
     * @param documentId
     * @return
     */
    private DocumentEntity findOrCreateDocument(Identifier documentId) {
	// Used for contributor documents: with a null author the local identity is not the author, so
	// a new document gets origin UNEXPECTED, an unknown fingerprint and no edit key, and it is
	// created without a master.
	return findOrCreateDocument(documentId, null, null, null);
    }

    /**
     * Does a lookup to determine if document corresponding to the given
     * documentId exists within repository. If so it returns it, otherwise it
     * creates it, and sets the given masterDocId as the master id of the
     * document.
     * 
     * @param documentId
     * @param name
     * @param authorId
     * @param masterDocId
     * @return
     */
    private DocumentEntity findOrCreateDocument(Identifier documentId,
	    String name, Identifier authorId, Identifier masterDocId) {
	Verify.argument(documentId != null, "The documentId must not be null");
	DocumentEntity document = null;
	// A null result means the id is unknown, and only then is a document created; an existing
	// document is returned unchanged apart from the master check below.
	document = docManager.getDocument(documentId);
	if (document == null) {
	    Identifier localIdentityId = this.docManager.getIdentityManager()
		    .getLocalIdentity().getId();
	    // A null or foreign author counts as not local. Such a document gets origin UNEXPECTED,
	    // an unknown fingerprint and no edit key.
	    boolean isLocalIdentityTheAuthor = localIdentityId.equals(authorId);
	    int editKeyFingerprint = isLocalIdentityTheAuthor ? DocumentDTO.DIRTY_FINGERPRINT : DocumentDTO.UNKNOWN_FINGERPRINT;

	    // For example, masterDocId null or equal to documentId makes the new document a master;
	    // any other master id makes it an alternate.
	    boolean isMaster = masterDocId == null
		    || masterDocId.equals(documentId);
	    Identifier editKey = null;
	    // Only a master document authored locally receives the default edit key, so a locally
	    // authored alternate gets a null edit key.
	    if (isLocalIdentityTheAuthor && isMaster) {
		editKey = docManager.getDefaultEditKey();
	    }

	    DocumentOrigin origin = isLocalIdentityTheAuthor ? DocumentOrigin.DELIBERATE
		    : DocumentOrigin.UNEXPECTED;

	    // A null master selects the plain factory method; otherwise createAlternate records the
	    // master id on the new document.
	    if (masterDocId == null) {
		document = docManager.getDocumentFactory().create(documentId,
			name, origin, editKey, editKeyFingerprint);
	    } else {
		document = docManager.getDocumentFactory().createAlternate(
			documentId, masterDocId, name, origin, editKey,
			editKeyFingerprint);
	    }
	    // The client edit key is set for every locally authored new document, including alternates
	    // whose editKey is null.
	    if (isLocalIdentityTheAuthor) {
		document.setEditKeyFromClient(editKey);
	    }
	}
	// The recursive call passes a null master, so this recursion goes at most one level deep.
	if (masterDocId != null) {
	    // if the incoming document is an alt, make sure we have created its
	    // master doc as well
	    this.findOrCreateDocument(masterDocId);
	}
	assert document != null;
	return document;
    }

    private VersionEntity getVersionEntity(Identifier versionId) {
	return docManager.getVersionRepository()
		.find(versionId);
    }

    /**
     * Attaches lastRegistered under parent and decides whether it becomes preferred. A null parent
     * is first resolved through the document; if that is still null, the version competes with the
     * document's preferred root instead of with a sibling.
     */
    private void updateParent(DocumentEntity document, VersionEntity parent,
	    VersionEntity lastRegistered) {
	// If the version has been ratified then its parent cannot be changed
	if (lastRegistered.isRatifiedByServer()) {
	    return;
	}
	if (parent == null) {
	    parent = document.getParentVersion(lastRegistered);
	}

	// The current preferred child of the parent, or the document's preferred root for a root
	// version, is the candidate that lastRegistered must compete with.
	VersionEntity preferredChild = parent != null ? parent
		.getPreferredChild() : document.getPreferredRootVersion();
	choosePreferredChild(document, parent, preferredChild, lastRegistered);
    }

    /**
     * Resolves a contest between the existing preferred child and lastRegistered. Four cases: no
     * rival or the rival is itself, both ratified, only lastRegistered ratified, or neither wins,
     * in which case lastRegistered becomes a non-preferred sibling.
     */
    private void choosePreferredChild(DocumentEntity document,
	    VersionEntity parent, VersionEntity preferredChild,
	    VersionEntity lastRegistered) {
	if (preferredChild == null || preferredChild.equals(lastRegistered)) {
	    lastRegistered.setParent(parent);
	    // If we have only one child declare it the preferred
	    lastRegistered.setPreferred(true);
	    if (parent != null) {
		parent.setPreferredChild(lastRegistered);
	    } else if (parent == null) {
		document.setPreferredRootVersion(lastRegistered);
	    }
	    // If the parent is a root that is not yet persistent while lastRegistered is persistent,
	    // the document's preferred root moves up to that parent so the root stays at the top of
	    // the preferred path.
	    if ((parent != null)
		    && !parent.isPersistent()
		    && lastRegistered.isPersistent()
		    && (parent.getParentId() == null && lastRegistered.isPreferred())) {
		document.setPreferredRootVersion(parent);
	    }
	    return;
	}

	// Preconditions for a real contest: the rival must carry the preferred flag, and a parent must
	// have a lower sequence than the newcomer.
	Verify.argument(preferredChild.isPreferred());
	if (parent != null) {
	    Verify.argument(parent.getSequence() < lastRegistered.getSequence());
	}

	// Both versions are ratified, so lastRegistered must be older and is inserted between them;
	// for example, parent seq 3 and preferred child seq 5 with lastRegistered seq 4 become the
	// chain 3, 4, 5, with 4 as the parent's preferred child.
	if (!preferredChild.isNotRatified() && !lastRegistered.isNotRatified()) {
	    Verify
		    .state(lastRegistered.getSequence() < preferredChild
			    .getSequence());
	    preferredChild.setParent(lastRegistered);
	    lastRegistered.setParent(parent);
	    lastRegistered.setPreferred(true);
	    if (parent != null) {
		parent.setPreferredChild(lastRegistered);
	    }
	    return;
	}

	// If the last registered version is ratified and the current
	// preferred child is not, the last registered one becomes preferred
	if (!lastRegistered.isNotRatified() && preferredChild.isNotRatified()) {
	    if (parent == null) {
		document.setPreferredRootVersion(lastRegistered);
	    } else {
		parent.setPreferredChild(lastRegistered);
	    }
	    lastRegistered.setParent(parent);
	    lastRegistered.setPreferred(true);
	    preferredChild.setPreferred(false);
	    return;
	}

	// No other case wins, for example when both are unratified, so the existing preferred child
	// keeps its place and lastRegistered hangs beside it.
	lastRegistered.setParent(parent);
	lastRegistered.setPreferred(false);

    }

    /*
     * Marks every ancestor of the given version as the preferred child of its
     * own parent, walking up the parent chain.
     */
    private void updateToPreferredPath(VersionEntity lastRegistered) {
	// The walk starts at lastRegistered's parent; lastRegistered's own flag was already settled by
	// updateParent.
	VersionEntity child = lastRegistered;
	VersionEntity parent = lastRegistered.getParent();

	while (parent != null) {

	    // Sequence numbers must strictly rise from parent to child, so a grandparent with an equal
	    // or higher sequence means a cycle or a bad link; for example, a parent seq 4 whose parent
	    // is also seq 4 throws here instead of looping forever.
	    if (parent.getParent() != null
		    && parent.getParent().getSequence() >= parent.getSequence()) {
		logger
			.error("We have a loop or bad reference in our parent tree");
		logger.error("child " + parent.getDocumentId() + "."
			+ parent.getId() + "." + parent.getSequence() + "."
			+ parent.getRatificationStatus());
		logger.error("parent " + parent.getParent().getDocumentId()
			+ "." + parent.getParent().getId() + "."
			+ parent.getParent().getSequence() + "."
			+ parent.getParent().getRatificationStatus());
		throw new IllegalStateException(
			"We have a loop or bad reference in our parent tree");
	    }
	    child = parent;
	    parent = parent.getParent();

	    // An ancestor that is not preferred is promoted and its parent's previous preferred child
	    // is demoted; at the root only the flag is set, and the document's preferred root is not
	    // changed here.
	    if (!child.isPreferred()) {
		if (parent != null) {
		    VersionEntity nonpreferredChild = parent
			    .getPreferredChild();
		    nonpreferredChild.setPreferred(false);
		    parent.setPreferredChild(child);
		}
		child.setPreferred(true);
	    }
	}
    }

    /**
     * Reconciles a stored version whose document differs from the one being registered and returns
     * true when either side was moved.
     */
    private boolean updateDocumentForVersion(RegistrationState state,
	    VersionEntity databaseVersion, boolean ratifiedByFile) {
	boolean updatedDocument = false;
	if (!state.document.getId().equals(databaseVersion.getDocumentId())) {
	    // An unratified stored version may move into the registering document, with its parent
	    // cleared for updateParent to set again, but only when the file claims ratified status.
	    if (databaseVersion.isNotRatified()) {
		if (!ratifiedByFile) {
		    throw new IllegalStateException(
			    "Database version "
				    + databaseVersion
				    + " and file version do not match. This should not happen since both have ratified versions");
		}
		// The version's current document must still exist before the version is taken from it.
		DocumentEntity oldDocument = this.docManager
			.getDocument(databaseVersion.getDocumentId());
		if (oldDocument == null) {
		    throw new IllegalStateException(
			    "This version "
				    + databaseVersion.getId()
				    + " is from a document "
				    + databaseVersion.getDocumentId()
				    + " that does not exist");
		}
		databaseVersion.setDocument(state.document);
		databaseVersion.setParent(null);
		updatedDocument = true;
	    } else {
		// The ratified version belongs to a different document, so the
		// registration switches over to that document
		DocumentEntity newDocument = docManager
			.getDocument(databaseVersion.getDocumentId());
		if (newDocument == null) {
		    throw new IllegalStateException(
			    "Database version "
				    + databaseVersion
				    + " points to a document "
				    + databaseVersion.getDocumentId()
				    + " that does not exist");
		}
		state.document.getId();
		// setDocument rewrites the descriptor's document and master ids, flags it changed and may
		// dispatch a RatifyDocumentEvent; updateParent in createOrUpdateVersion then works on this
		// new document.
		state.setDocument(newDocument);
		updatedDocument = true;
	    }
	}
	return updatedDocument;
    }

    private void updateAuthor(RegistrationState state,
	    VersionEntity databaseVersion) {
	// A null author in the descriptor keeps the stored author; any other differing author
	// overwrites it.
	Identifier authorId = state.versionDescriptor.getAuthorId();
	if (authorId == null
		|| authorId.equals(databaseVersion.getAuthorId())) {
	    return;
	}
	databaseVersion.setAuthorId(authorId);

    }

    private void updateLabel(RegistrationState state,
	    VersionEntity databaseVersion) {
	// Only the descriptor's own version takes its label, so unratified ancestors registered in the
	// same call keep their stored labels.
	if (!databaseVersion.getId().equals(state.versionDescriptor.getVersionId())) {
	    return;
	}
	String label = state.versionDescriptor.getLabel();

	if (label == null || label.equals(databaseVersion.getLabel())) {
	    return;
	}
	databaseVersion.setLabel(label);
    }

    /**
     * Decides whose sequence number wins when the file and the stored version disagree. For
     * example, the file says 7 and a server-ratified stored version says 6: the descriptor becomes
     * 6 and is flagged changed. An unratified stored version takes the file's number only when the
     * file carries ratified status; otherwise its stored number stays.
     */
    private void updateSequenceNumber(RegistrationState state,
	    VersionEntity databaseVersion, int seqNum, boolean ratifiedByFile) {
	if (seqNum == databaseVersion.getSequence()) {
	    return;
	}

	if (ratifiedByFile) {
	    if (databaseVersion.isNotRatified()) {
		databaseVersion.setSequence(seqNum);
	    } else {
		state.setSequenceNumber(databaseVersion);
	    }
	} else {
	    if (databaseVersion.isRatifiedByServer()) {
		// The server's sequence number wins over the file's
		state.setSequenceNumber(databaseVersion);
	    }
	}
    }

    private void updateRatificationStatus(VersionEntity databaseVersion,
	    boolean ratifiedByFile) {
	// Status only moves from unratified to ratified by file; an already ratified version is left
	// as it is.
	if (ratifiedByFile && databaseVersion.isNotRatified()) {
	    databaseVersion.setRatificationStatusRatifiedByFile();
	}
    }

    /**
     * Returns an existing version untouched even if its document or sequence differs from the
     * link; the caller compares those. A new placeholder version gets no parent, label or author,
     * is placed by updateParent, and triggers a RatifyDocumentEvent for its document.
     */
    private VersionEntity findOrCreateContributorVersion(
	    DocumentEntity document, Identifier versionId, int sequenceNumber,
	    Identifier authorId) {
	VersionEntity version = docManager.getVersionRepository().find(
		versionId);
	if (version == null) {
	    // The cast to Identifier picks the addVersion overload that takes a parent id instead of a
	    // parent VersionEntity.
	    version = document.addVersion((Identifier) null, versionId,
		    sequenceNumber, null, authorId);
	    this.updateParent(document, null, version);
	    new RatifyDocumentEvent(docManager.getContext(), document.getId())
		    .dispatchAsynchronously();

	}
	return version;
    }

    /**
     * Related records are keyed by source and destination version ids; an existing record has its
     * document ids refreshed, because versions can move between documents in
     * updateDocumentForVersion.
     */
    private RelatedVersionEntity findOrCreateRelatedVersion(
	    VersionEntity srcVersion, VersionEntity destVersion) {
	RelatedVersionEntity contributor = docManager.getRelatedRepository()
		.find(srcVersion.getId(), destVersion.getId());
	if (contributor == null) {
	    contributor = docManager.getRelatedFactory().create(
		    srcVersion.getDocumentId(), srcVersion.getId(),
		    destVersion.getDocumentId(), destVersion.getId());
	} else {
	    if (!contributor.getContributorDocumentId().equals(
		    srcVersion.getDocumentId())) {
		contributor.setContributorDocumentId(srcVersion.getDocumentId());
	    }
	    if (!contributor.getDerivedDocumentId().equals(
		    destVersion.getDocumentId())) {
		contributor.setDerivedDocumentId(destVersion.getDocumentId());
	    }
	}
	return contributor;
    }

    /**
     * Merges the descriptor's contributor links with the contributor relations already recorded on
     * the document; any corrected or added link replaces the descriptor's list and flags it
     * changed.
     */
    private boolean updateContributors(RegistrationState state) {
	boolean contributorsUpdated = false;

	List contributorLinks = new ArrayList();
	contributorsUpdated = updateContributors(state, contributorLinks);

	for (Iterator iterator = state.document.getContributorRelatedVersions()
		.iterator(); iterator.hasNext();) {
	    RelatedVersionEntity relatedVersionEntity = (RelatedVersionEntity) iterator
		    .next();

	    VersionLink versionLink = new VersionLink(relatedVersionEntity);
	    // contains relies on VersionLink equality, so a relation the descriptor already lists is
	    // not added twice and setContributors' duplicate check passes.
	    if (!contributorLinks.contains(versionLink)) {
		contributorLinks.add(versionLink);
		contributorsUpdated = true;
	    }
	}
	if (contributorsUpdated) {

	    state.setContributors(contributorLinks);
	}
	return contributorsUpdated;
    }

    /**
     * For each descriptor link, ensures both ends exist as documents and versions, corrects the
     * link from ratified stored versions, and creates or refreshes the related-version record. The
     * links are the descriptor's own objects, so corrections show in both lists.
     */
    private boolean updateContributors(RegistrationState state,
	    List contributorLinks) {
	boolean contributorsUpdated = false;
	List destinations = new LinkedList();
	List contributors = state.versionDescriptor.getContributors();
	if (contributors != null && contributors.size() > 0) {
	    for (Iterator iterator = contributors.iterator(); iterator
		    .hasNext();) {
		VersionLink link = (VersionLink) iterator.next();
		if (!contributorLinks.contains(link)) {
		    contributorLinks.add(link);
		}
		Verify.argument(link.getSrcDocumentId() != null,
			"The source document id cannot be null");
		Verify.argument(link.getSrcVersionId() != null,
			"The source version id cannot be null");
		Verify.argument(link.getDestDocumentId() != null,
			"The dest document id cannot be null");
		Verify.argument(link.getDestVersionId() != null,
			"The dest version id cannot be null");

		DocumentEntity srcDocument = this
			.findOrCreateDocument(link.getSrcDocumentId());
		VersionEntity srcVersion = this.findOrCreateContributorVersion(
			srcDocument, link.getSrcVersionId(), link
				.getSrcSequenceNumber(), null);
		// Only a ratified stored version overrides the link; for example, a link saying seq 2
		// against a ratified version with seq 3 is rewritten to 3 and reported as changed.
		if (!srcVersion.isNotRatified()) {
		    if (!srcVersion.getDocumentId().equals(srcDocument.getId())) {
			link.setSrcDocumentId(srcVersion.getDocumentId());
			contributorsUpdated = true;
		    }
		    if (srcVersion.getSequence() != link.getSrcSequenceNumber()) {
			link.setSrcSequenceNumber(srcVersion.getSequence());
			contributorsUpdated = true;
		    }
		}

		Identifier destVersionId = link.getDestVersionId();

		DocumentEntity destDocument = this
			.findOrCreateDocument(link.getDestDocumentId());
		VersionEntity destVersion = this
			.findOrCreateContributorVersion(destDocument,
				destVersionId, link.getDestSequenceNumber(),
				null);

		if (!destVersion.isNotRatified()) {
		    if (!destVersion.getDocumentId()
			    .equals(destDocument.getId())) {
			link.setDestDocumentId(destVersion.getDocumentId());
			contributorsUpdated = true;
		    }
		    if (destVersion.getSequence() != link
			    .getDestSequenceNumber()) {
			link.setDestSequenceNumber(destVersion.getSequence());
			contributorsUpdated = true;
		    }
		}
		RelatedVersionEntity relatedVersion = this
			.findOrCreateRelatedVersion(srcVersion, destVersion);
		// The first link reaching sequence 1 of an alternate document marks that relation as the
		// parent; later links to the same destination version are skipped through the destinations
		// list.
		if (link.getDestSequenceNumber() == 1 && !destDocument.isMaster()
			&& !destinations.contains(destVersionId)) {
		    relatedVersion.setIsParent(true);

		}
		destinations.add(destVersionId);
	    }
	}
	return contributorsUpdated;
    }

    /**
     * Looks up the version by id, then creates it or reconciles it, places it in the version tree,
     * and for versions ratified by file promotes the whole ancestor chain onto the preferred path.
     */
    private VersionEntity createOrUpdateVersion(RegistrationState state,
	    VersionEntity parent, Identifier versionId, int versionSeqNum,
	    boolean ratifiedByFile, File file) {

	VersionEntity lastRegistered = getVersionEntity(versionId);
	if (lastRegistered == null) {
	    lastRegistered = createVersion(state, parent, versionId,
		    versionSeqNum, ratifiedByFile, file);
	} else {
	    updateVersion(state, parent, lastRegistered, versionSeqNum,
		    ratifiedByFile);
	}

	// Uses state.document after updateVersion, because updateDocumentForVersion may have switched
	// the registration to another document.
	updateParent(state.document, parent, lastRegistered);

	if (lastRegistered.isRatifiedByFile()) {

	    updateToPreferredPath(lastRegistered);
	}

	return lastRegistered;

    }

    private VersionEntity createVersion(RegistrationState state,
	    VersionEntity parent, Identifier versionId, int versionSeqNum,
	    boolean ratifiedByFile, File file) {
	// Every version created here takes the descriptor's label and author, including the ancestors
	// in an unratified chain.
	VersionEntity lastRegistered = state.document.addVersion(parent,
		versionId, versionSeqNum, state.versionDescriptor.getLabel(),
		state.versionDescriptor.getAuthorId());

	// The event carries the descriptor's sequence number and the file, not versionSeqNum, and is
	// dispatched before the ratification status below is set.
	new RegisterDocumentVersionEvent(docManager.getContext(), state
		.document.getId(), state.document.getMasterId(), state
		.versionDescriptor.getSequenceNumber(), file,
		lastRegistered.isAuthorLocalIdentity())
		.dispatchAsynchronously();

	if (ratifiedByFile) {
	    lastRegistered.setRatificationStatusRatifiedByFile();
	}
	return lastRegistered;
    }

    private void updateVersion(RegistrationState state, VersionEntity parent,
	    VersionEntity databaseVersion, int seqNum, boolean ratifiedByFile) {
	// Order matters: the document is settled first so later steps see the final document, and
	// ratification status changes last so updateSequenceNumber still sees the stored status.
	updateDocumentForVersion(state, databaseVersion, ratifiedByFile);
	updateAuthor(state, databaseVersion);
	updateLabel(state, databaseVersion);
	updateSequenceNumber(state, databaseVersion, seqNum, ratifiedByFile);
	updateRatificationStatus(databaseVersion, ratifiedByFile);
	// Server-ratified ids are collected so register can drop them from the descriptor's unratified
	// list.
	if (databaseVersion.isRatifiedByServer()) {
	    state.ratifiedList.add(databaseVersion.getId());
	}
    }

    /**
     * Register an untrackedFile
     * 
     * @param documentFile
     * @return
     */
    private OsFileEntity updateUntrackedFileEntity(DocumentFile documentFile) {
	// Returns null when the DocumentFile has no file or the file no longer exists on disk;
	// otherwise the entity is created with the current time or re-categorised as untracked.
	OsFileEntity osFileEntity = null;
	File file = documentFile.getFile();
	if (file != null && file.exists()) {
	    osFileEntity = docManager.findFile(file);
	    if (osFileEntity == null) {
		osFileEntity = docManager.getOsFileFactory()
			.createUntrackedFile(file, System.currentTimeMillis());
	    } else {
		osFileEntity.setCategoryUntracked();
	    }
	    osFileEntity.setIsTemporary(documentFile.isTemporary());

	}
	return osFileEntity;
    }

    private OsFileEntity updateFileEntity(DocumentFile documentFile,
	    Identifier documentId, Identifier versionId, long timestamp,
	    Identifier newAuthorId, boolean preventAdoption) {

	// Returns null when there is no file. Otherwise it links the file entity to versionId in one
	// of three ways: create it, revive a deleted one, or move an existing one off another version.
	File file = documentFile.getFile();
	if (file != null) {
	    // register has just created or updated this version, so the lookup is expected to find it.
	    VersionEntity version = docManager.getVersionRepository().find(
		    versionId);
	    // it has been seen in the file system
	    version.setHasBeenSeen(true);

	    OsFileEntity osFileEntity = docManager.getOsFileRepository().find(
		    file);
	    // A deleted entity is revived in place and repointed; a missing one is created and
	    // attached to the version's file list.
	    if (osFileEntity == null || osFileEntity.isStatusDeleted()) {
		if (osFileEntity != null && osFileEntity.isStatusDeleted()) {
		    // It exists, but has been previously deleted
		    osFileEntity.setVersionId(versionId);
		    osFileEntity.setDocumentId(documentId);
		    osFileEntity.setTimestamp(timestamp);
		    osFileEntity.clearStatusDeleted();
		} else {
		    osFileEntity = docManager.getOsFileFactory().create(
			    documentId, versionId, file, timestamp);
		    osFileEntity.setIsTemporary(documentFile.isTemporary());
		    version.addFile(osFileEntity);
		}
	    } else {
		VersionEntity oldVersion = osFileEntity.getVersion();
		if (oldVersion == null
			|| !ObjectUtils.equals(oldVersion.getId(), versionId)) {
		    // The old version is marked overwritten when this was its only file, unless the change
		    // looks like a direct successor save: same author, same document, new sequence 0 or 1
		    // above the old, and the new version has no files yet. For example, old seq 3 to new
		    // seq 4 is kept, but old seq 3 to new seq 5 is overwritten.
		    if (oldVersion != null
			    && oldVersion.getFiles().size() == 1
			    && !(ObjectUtils.equals(oldVersion.getAuthorId(),
				    newAuthorId) && ObjectUtils.equals(
				    documentId, oldVersion.getDocumentId())
				    && (version.getSequence() >= oldVersion
					    .getSequence())
				    && ((version.getSequence() - oldVersion
				    .getSequence()) <= 1) && version
				    .getFiles().size() == 0)) {
			oldVersion.setStatusOverwritten(true);
		    }
		    osFileEntity.setVersionId(versionId);
		    osFileEntity.setDocumentId(documentId);
		    osFileEntity.setTimestamp(timestamp);
		    // A null category takes the entity out of the untracked category set by
		    // updateUntrackedFileEntity.
		    osFileEntity.setCategory(null);
		    osFileEntity.clearStatusDeleted();
		}
	    }
	    osFileEntity.setIsTemporary(documentFile.isTemporary());

	    return osFileEntity;
	}
	return null;
    }

    private EmailEntity updateEmailEntity(DocumentEmail documentEmail,
	    Identifier documentId, Identifier versionId, long time, boolean isTemp) {

	// A new email entity is created on each call; register(DocumentEmail, ...) checks for an
	// existing match before calling this.
	VersionEntity version = docManager.getVersionRepository().find(
		versionId);
	version.setHasBeenSeen(true);

	EmailEntity emailEntity = null;

	// Sent and received emails pass the same fields and differ only in the factory method.
	if (documentEmail.isSent()) {
	    emailEntity = this.docManager.getEmailFactory().createSent(
		    versionId, documentId, documentEmail.getURI(),
		    documentEmail.getFolderName(),
		    documentEmail.getFolderIdPath(), documentEmail.getTo(),
		    documentEmail.getFrom(), time,
		    documentEmail.getSubject(), documentEmail.getCC(),
		    documentEmail.getBCC(), documentEmail.getFolderNamePath(),
		    documentEmail.getProfile(),
		    documentEmail.getAttachmentFileName(),
		    documentEmail.getDate().getTime());
	} else {
	    emailEntity = this.docManager.getEmailFactory()
		    .createReceived(
			    versionId,
			    documentId,
			    documentEmail.getURI(),
			    documentEmail.getFolderName(),
			    documentEmail.getFolderIdPath(),
			    documentEmail.getTo(),
			    documentEmail.getFrom(),
			    time,
			    documentEmail.getSubject(),
			    documentEmail.getCC(),
			    documentEmail.getBCC(),
			    documentEmail.getFolderNamePath(),
			    documentEmail.getProfile(),
			    documentEmail.getAttachmentFileName(),
			    documentEmail.getDate().getTime());
	}
	version.addFile(emailEntity);
	emailEntity.setIsTemporary(isTemp);

	return emailEntity;
    }

    /**
     * Registers each merged descriptor first, with no file, so its document and version exist
     * before the original is registered. Merged versions from other documents become contributors
     * of the original, and the list is then cleared; a true result flags the descriptor as
     * changed.
     */
    private boolean handleMergedVersions(VersionDescriptor original) {
	boolean merged = false;
	List mergedVersionList = original.getMergedVersions();
	if (mergedVersionList == null) {
	    return merged;
	}
	VersionDescriptor version;
	for (int i = 0; i < mergedVersionList.size(); i++) {
	    version = (VersionDescriptor) mergedVersionList.get(i);
	    register(version, null);

	    // A merged version from another document becomes a contributor
	    if (!version.getDocumentId().equals(original.getDocumentId())) {

		original.addContributor(version.getDocumentId(), version
			.getVersionId(), version.getSequenceNumber());
	    }
	    merged = true;
	}
	original.setMergedVersions(null);

	return merged;
    }

    /**
     * Registers the version described by the given version descriptor.
     * 
     * @param versionDescriptor
     *                descriptor of the version to register
     * @return the document the version belongs to
     */
    public DocumentEntity register(VersionDescriptor versionDescriptor) {
	// Direct registration has no file, so no file entity is recorded and no
	// VersionDescriptorChangedEvent is dispatched.
	RegistrationState state = this.register(versionDescriptor, null);
	return state.document;
    }

    private RegistrationState register(VersionDescriptor versionDescriptor,
	    File file) {
	if (logger.isDebugEnabled()) {
	    StringBuffer msg = new StringBuffer("\nRegister ").append(
		    versionDescriptor);
	    logger.debug(msg.toString());
	}

	// Merged versions are handled before the state is built, because the constructor reads the
	// descriptor's ids, sequence and unratified list.
	boolean mergedVersionDescriptor = handleMergedVersions(versionDescriptor);

	RegistrationState state = new RegistrationState(versionDescriptor);
	if (mergedVersionDescriptor) {
	    state.versionDescriptorChanged = true;
	}

	state.document = this.findOrCreateDocument(state, file);
	// Make sure the identity authoring the current version is known
	docManager.ensureIdentityExists(state.versionDescriptor.getAuthorId());
	boolean needToRatify = false;
	// A document without a server-ratified version always needs ratification; each registered
	// version that is not server-ratified also sets the flag.
	if (state.document.getServerRatifiedVersion() == null) {
	    needToRatify = true;
	}
	List unratifiedVersions = state.getUnratifiedVersions();
	if (unratifiedVersions.size() > 0) {
	    // Fake the sequence numbers of the unratified by working backwards
	    int unratifiedSize = unratifiedVersions.size();
	    // The unratified ids run oldest first and the last one has the descriptor's sequence; for
	    // example, seq 10 with three ids gives 8, 9 and 10, and each version becomes the parent of
	    // the next. Seq 2 with three ids starts at 0 and fails the check.
	    int versionSeqNum = state.versionDescriptor.getSequenceNumber()
		    - unratifiedSize + 1;

	    Verify.state(versionSeqNum > 0,
		    "Version to be registered is too low seqnum = "
			    + versionSeqNum + "\n" + versionDescriptor);

	    VersionEntity lastRegistered = null;
	    for (int index = 0; index < unratifiedSize; index++, versionSeqNum++) {
		Identifier lastUnratifiedVersionId = (Identifier) unratifiedVersions
			.get(index);

		Verify
			.state(
				lastUnratifiedVersionId != null,
				"Document File to be registered has unknown unratified version as ancestor.");
		// Chain members are registered as not ratified by file, whatever the descriptor says.
		lastRegistered = createOrUpdateVersion(state, lastRegistered,
			lastUnratifiedVersionId, versionSeqNum, false, file);
		if (!lastRegistered.isRatifiedByServer()) {
		    needToRatify = true;
		}
	    }
	    // The list is the descriptor's own when it was non-null, so removeAll edits it in place;
	    // updateUnratifiedVersions then flags the change.
	    unratifiedVersions.removeAll(state.ratifiedList);
	    if (unratifiedVersions.size() != unratifiedSize) {
		// Some of the versions turned out to be ratified by the server
		state.updateUnratifiedVersions(unratifiedVersions);
	    }
	} else {
	    Verify.state(state.versionDescriptor.getSequenceNumber() > 0,
		    "Version to be registered is too low seqnum = "
			    + state.versionDescriptor.getSequenceNumber()
			    + "\n" + versionDescriptor);

	    // No chain: the single version is registered with no explicit parent, so updateParent
	    // resolves the parent through the document, and its ratification follows
	    // state.isRatifiedByFile.
	    VersionEntity lastRegistered = createOrUpdateVersion(state, null,
		    state.versionDescriptor.getVersionId(), state.versionDescriptor
			    .getSequenceNumber(), state.isRatifiedByFile, file);
	    if (!lastRegistered.isRatifiedByServer()) {
		needToRatify = true;
	    }
	}
	// Contributors are linked after the versions, so they use the document that registration
	// finally settled on.
	updateContributors(state);

	if (needToRatify) {
	    // let the server know about the document
	    new RatifyDocumentEvent(docManager.getContext(), state.document
		    .getId()).dispatchAsynchronously();
	}

	return state;
    }

    /**
     * Registers the given document file, or records it as untracked when it
     * has no version descriptor.
     * 
     * @param documentFile
     *                the file to register
     * @param preventAdoption
     * @return the file entity of the file, or null if none
     */
    public OsFileEntity register(DocumentFile documentFile,
	    boolean preventAdoption) {
	// A failure to read the descriptor is logged and null is returned without any event.
	VersionDescriptor versionDescriptor = null;
	try {
	    versionDescriptor = documentFile.getVersionDescriptor();
	    if (logger.isDebugEnabled()) {

		StringBuffer msg = new StringBuffer().append("\nRegister ")
			.append(documentFile.getUri()).append(
				documentFile.getVersionDescriptor());
		logger.debug(msg.toString());
	    }

	} catch (DocumentFileException e) {
	    logger.error("Failed getting the VersionDescriptor "
		    + documentFile, e);
	    return null;
	}

	OsFileEntity osFileEntity = null;

	// When registration is not needed, execution falls through to the existing file entity and
	// dispatches only the registered event.
	if (needToRegister(documentFile.getFile(), versionDescriptor)) {
	    if (versionDescriptor != null && !versionDescriptor.isEmpty()) {
		RegistrationState state = this.register(versionDescriptor,
			documentFile.getFile());

		osFileEntity = this.updateFileEntity(
			documentFile,
			state.versionDescriptor.getDocumentId(),
			state.versionDescriptor.getVersionId(),
			state.versionDescriptor.getTimeStamp().getTime(),
			state.versionDescriptor.getAuthorId(), preventAdoption);

		// The changed descriptor is sent back for the file only when a file exists to receive it.
		if (state.versionDescriptorChanged
			&& documentFile.getFile() != null) {
		    if (logger.isDebugEnabled()) {
			StringBuffer msg = new StringBuffer(
				"DocumentManagerRegisterHelper.register fireing a VersionDescriptorChangedEvent\n")
				.append(state.versionDescriptor);
			logger.debug(msg.toString());
		    }
		    new VersionDescriptorChangedEvent(docManager.getContext(),
			    documentFile, state.versionDescriptor, false)
			    .dispatchAsynchronously();
		}
		new FileEntityRegisteredEvent(docManager.getContext(),
			osFileEntity).dispatchAsynchronously();
		// Returns early so FileEntityRegisteredEvent is dispatched once for a tracked file.
		return osFileEntity;
	    } else {
		// A missing or empty descriptor records the file as untracked instead of creating a
		// version.
		osFileEntity = updateUntrackedFileEntity(documentFile);
	    }
	}
	// The fallback covers a skipped registration and an untracked file that no longer exists on
	// disk.
	if (osFileEntity == null) {
	    osFileEntity = docManager.findFile(documentFile.getFile());
	}

	if (osFileEntity != null) {
	    new FileEntityRegisteredEvent(docManager.getContext(), osFileEntity)
		    .dispatchAsynchronously();
	}

	return osFileEntity;
    }

    /**
     * Registers the given email under the given version descriptor.
     * 
     * @param documentEmail
     *                the email to register
     * @param versionDescriptor
     *                descriptor of the version carried by the email
     * @return the email entity, or null if the email is already registered
     */
    public EmailEntity register(DocumentEmail documentEmail,
	    VersionDescriptor versionDescriptor) {
	if (logger.isDebugEnabled()) {
	    StringBuffer msg = new StringBuffer("\nRegister ").append(
		    documentEmail);
	    logger.debug(msg.toString());
	}

	// Nothing to do if the email is already registered for this version
	// in the same folder
	List emailEntities = docManager.getEmailRepository().findByUri(
		documentEmail.getURI());
	// The same URI can appear in several folders or versions, so a match needs the version id and
	// all three folder fields.
	for (Iterator iterator = emailEntities.iterator(); iterator.hasNext();) {
	    EmailEntity emailEntity = (EmailEntity) iterator.next();
	    if (emailEntity.getVersionId().equals(
		    versionDescriptor.getVersionId())
		    && emailEntity.getFolderName().equals(
			    documentEmail.getFolderName())
		    && emailEntity.getFolderIdPath().equals(
			    documentEmail.getFolderIdPath())
		    && emailEntity.getFolderNamePath().equals(
			    documentEmail.getFolderNamePath())) {
		logger.debug("The database matches the version in email"
			+ documentEmail.getURI());
		return null;
	    }
	}

	// Emails carry no file, so the document is named from the descriptor alone.
	RegistrationState state = this.register(versionDescriptor, null);

	EmailEntity email = updateEmailEntity(documentEmail,
		state.versionDescriptor.getDocumentId(), state.versionDescriptor
			.getVersionId(), state.versionDescriptor.getTimeStamp()
			.getTime(), documentEmail.isTemporary());
	new FileEntityRegisteredEvent(docManager.getContext(), email)
		.dispatchAsynchronously();

	return email;
    }

    /**
     * Determines if a documentFile actually needs to be registered.
     * 
     * @param file
     * @param versionDescriptor
     * @return
     */
    private boolean needToRegister(File file,
	    VersionDescriptor versionDescriptor) {
	if (file == null) {
	    return true;
	}
	OsFileEntity osFileEntity = docManager.findFile(file);
	if (osFileEntity == null || osFileEntity.isStatusDeleted()) {
	    return true;
	}
	if (versionDescriptor == null) {
	    return true;
	}
	if (versionDescriptor.isEmpty()) {
	    return true;
	}

	if (osFileEntity.isCategoryUntracked()) {

	    return true;
	}

	if (!osFileEntity.getVersionId().equals(versionDescriptor.getVersionId())) {
	    return true;
	}

	logger.debug("The database matches the version in the file "
		+ file.toURI().toString());
	return needToRegister(osFileEntity.getVersion(), versionDescriptor);

    }

    /**
     * Compares the stored version with the descriptor on master id, on ratification (stored
     * ratified while the file still lists unratified versions) and on the number of contributors;
     * only the count is compared, not the links themselves.
     */
    private boolean needToRegister(VersionEntity version,
	    VersionDescriptor versionDescriptor) {
	boolean shouldRegister = false;
	if (!ObjectUtils.equals(version.getDocument().getMasterId(),
		versionDescriptor.getMasterDocId())) {
	    if (logger.isDebugEnabled()) {
		logger.debug("Database and File differ on MasterDocId");
	    }
	    shouldRegister = true;
	}
	if (!shouldRegister && !version.isNotRatified()
		&& versionDescriptor.getUnratifiedVersions().size() > 0) {
	    // The database thinks the version has been ratified and yet the
	    // file thinks it has not been ratified, so we must re-register
	    if (logger.isDebugEnabled()) {
		logger.debug("Database and File differ on unratified versions");
	    }
	    shouldRegister = true;
	}
	if (!shouldRegister
		&& version.getContributorVersions().size() != versionDescriptor
			.getContributors().size()) {
	    if (logger.isDebugEnabled()) {
		logger
			.debug("Database and File differ on contributor versions");
	    }
	    shouldRegister = true;
	}
	return shouldRegister;
    }

    /**
     * Per-call holder for the descriptor, the resolved document and the ids found to be
     * server-ratified; nested register calls from handleMergedVersions each get their own state.
     * Changes made through it set versionDescriptorChanged.
     */
    private class RegistrationState {

	VersionDescriptor versionDescriptor;
	boolean versionDescriptorChanged = false;

	DocumentEntity document;

	List ratifiedList;
	boolean isRatifiedByFile = false;

	RegistrationState(VersionDescriptor versionDescriptor) {
	    Verify.argument(versionDescriptor != null);
	    this.versionDescriptor = versionDescriptor;
	    // A descriptor with neither document nor version id is forced to sequence 1 before the
	    // positive-sequence check; any other descriptor must already have a sequence of 1 or more.
	    if (versionDescriptor.getDocumentId() == null && versionDescriptor.getVersionId()==null) {
		versionDescriptor.setSequenceNumber(1);
	    }
	    Verify.state(versionDescriptor.getSequenceNumber() > 0);
	    ratifiedList = new ArrayList();
	    // A descriptor with a document id and no unratified chain counts as ratified by its file.
	    if (versionDescriptor.getDocumentId() != null
		    && (versionDescriptor.getUnratifiedVersions() == null || versionDescriptor
			    .getUnratifiedVersions().size() == 0)) {
		isRatifiedByFile = true;
	    }
	}

	List getUnratifiedVersions() {
	    // A non-null list is the descriptor's own list, so callers that edit it change the
	    // descriptor directly.
	    List unratifiedVersions = versionDescriptor.getUnratifiedVersions();
	    if (unratifiedVersions == null) {
		// The version descriptor has no unratified versions
		unratifiedVersions = new ArrayList(0);

	    }
	    return unratifiedVersions;
	}

	void setDocument(DocumentEntity document) {
	    // Ratification is requested when the new document has no known version yet or its latest
	    // known version is not server-ratified.
	    if (document.getLatestKnownVersion() == null
		    || !document.getLatestKnownVersion()
			    .isRatifiedByServer()) {
		new RatifyDocumentEvent(docManager.getContext(), document
			.getId()).dispatchAsynchronously();
	    }
	    this.versionDescriptor.setDocumentId(document.getId());
	    this.versionDescriptor.setMasterDocId(document.getMasterId());
	    versionDescriptorChanged = true;
	    this.document = document;
	}

	void setAuthorId(Identifier authorId) {
	    this.versionDescriptor.setAuthorId(authorId);
	    versionDescriptorChanged = true;
	}

	void updateUnratifiedVersions(List unratifiedVersions) {
	    this.versionDescriptor.setUnratifiedVersions(unratifiedVersions);
	    versionDescriptorChanged = true;
	}

	void setSequenceNumber(VersionEntity databaseVersion) {
	    // Only the descriptor's own version resets the sequence, so ancestors processed in the
	    // same chain cannot overwrite it.
	    if (databaseVersion.getId().equals(
		    this.versionDescriptor.getVersionId())) {
		if (logger.isDebugEnabled()) {
		    logger.debug("Resetting the versionid "
			    + databaseVersion.getId() + " sequence from "
			    + this.versionDescriptor.getSequenceNumber()
			    + " to " + databaseVersion.getSequence());
		}
		versionDescriptor.setSequenceNumber(databaseVersion
			.getSequence());
		versionDescriptorChanged = true;
	    }
	}

	void setLabel(String label) {
	    versionDescriptor.setLabel(label);
	    versionDescriptorChanged = true;
	}

	public void setContributors(List contributorLinks) {
	    // Duplicate links are rejected; the contains checks in updateContributors keep the merged
	    // list free of them.
	    Verify.argument(!ObjectUtils.containsDuplicates(contributorLinks));

	    versionDescriptor.setContributors(contributorLinks);
	    versionDescriptorChanged = true;

	}
    }

}
