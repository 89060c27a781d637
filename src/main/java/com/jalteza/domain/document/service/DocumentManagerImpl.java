package com.jalteza.domain.document.service;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentEntityRepository;
import com.jalteza.domain.document.DocumentManager;
import com.jalteza.domain.document.EditKeyChangeFailedException;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.FileState;
import com.jalteza.domain.document.IncorporateAlternateException;
import com.jalteza.domain.document.MakeMasterFileInfo;
import com.jalteza.domain.document.MakeMasterFileInfoImpl;
import com.jalteza.domain.document.MakeMasterManager;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.documentemail.DocumentEmail;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.domain.document.documentfile.VersionDescriptorChangedEvent;
import com.jalteza.domain.document.entity.DocumentFamilyStatus;
import com.jalteza.domain.document.event.FileChangedEvent;
import com.jalteza.domain.document.event.RegisterDocumentEvent;
import com.jalteza.domain.document.remotable.DocumentMessenger;
import com.jalteza.domain.entity.DomainManagerImpl;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class DocumentManagerImpl extends DomainManagerImpl implements DocumentManager {

    public static final String FAILURE_IDENTITY_MISSING = "failure.identity.missing";
    public static final String FAILURE_FILE_UNCHROMED = "failure.file.unchromed";
    public static final String FAILURE_FILE_READONLY = "failure.file.readonly";
    public static final String FAILURE_FILE_MISSING = "failure.file.missing";
    public static final String FAILURE_DOCUMENT_MODIFIED = "failure.document.modified";
    public static final String FAILURE_DOCUMENT_UNKNOWN = "failure.document.unknown";
    public static final String FAILURE_EDIT_KEYS = "failure.document.edit";

    public static final String FAILURE_ALREADY_LATEST_VERSION = "failure.version.latest";
    public static final String FAILURE_MISSING_LATEST_VERSION = "failure.document.latest";
     
    private static final Logger logger = Logger.getLogger(DocumentManagerImpl.class);
    private DocumentMessenger messenger;

    protected DocumentManagerRegisterHelper registerHelper;
    protected DocumentManagerRatifyHelper ratifyHelper;
    private IdentityManager identityManager;
    private UserPreferenceManager userPreferenceManager;
    private OsFileEntityRepository osFileRepository;

    public DocumentManagerImpl(DomainContext serviceContext) {
        super(serviceContext);

    }

    /**
     * Each service is looked up once and cached in its field. A null result is looked up again on
     * the next call.
     */
    protected DocumentMessenger getMessenger() {
        if (null == messenger) {
            messenger = (DocumentMessenger) getContext().getService(DocumentMessenger.class);
        }

        return messenger;
    }
    
    public IdentityManager getIdentityManager() {
        if (null == identityManager) {
            identityManager = (IdentityManager) getContext().getService(IdentityManager.class);
        }

        return identityManager;
    }

    public UserPreferenceManager getUserPreferenceManager() {
        if (null == userPreferenceManager) {
            userPreferenceManager = (UserPreferenceManager) getContext().getService(
                    UserPreferenceManager.class);
        }

        return userPreferenceManager;
    }    

    /**
     * Returns null when the preference is off. A null edit key is also what everyoneCanEdit
     * writes, meaning anyone may edit. With the preference on, a missing local identity fails the
     * Verify check.
     */
    public Identifier getDefaultEditKey() {
        //  Use the 'iHaveEditControlByDefault' pref
        Identifier defaultEditKey = null;
        if( getUserPreferenceManager().getBoolean("iHaveEditControlByDefault") ){
            //  set the defaultEditKey to the identifier of the local identity
            IdentityEntity localIdentity = getIdentityManager().getLocalIdentity();
            Verify.state(localIdentity != null, "Local identity is not defined");
            defaultEditKey = localIdentity.getId();
        }
        return defaultEditKey;
    }

    public DocumentEntity findDocument(Identifier id) {
        return getDocumentRepository().find(id);
    }

    public DocumentEntity findDocument(File file) {
        Verify.argument(file != null);
        DocumentEntity document = null;
        FileEntity fileEntity = findFile(file);
        if (fileEntity != null) {
            document = fileEntity.getDocument();
        }
        return document;
    }
    
    public OsFileEntity findFile(Identifier id) {
        Verify.argument(id != null);
        return getOsFileRepository().find(id);
    }

    public OsFileEntity findFile(File file) {
        Verify.argument(file != null);
        return getOsFileRepository().find(file);
    }
    
    /**
     * A document with several unratified versions appears only once, because the set drops
     * duplicate ids.
     */
    public Set findUnratifiedDocumentIds() {
        Set serverUnratifiedDocumentIds = new HashSet();
        List versions = getVersionRepository().findServerUnratified();
        for (Iterator iterator = versions.iterator(); iterator.hasNext();) {
            VersionEntity version = (VersionEntity) iterator.next();
            serverUnratifiedDocumentIds.add(version.getDocumentId());
        }
        return serverUnratifiedDocumentIds;
    }
    
    /**
     * One timestamp is taken before the loop, so every listed document gets the same ratify time.
     * Each id must resolve to a document.
     */
    public void updateRatifyTime(Collection documentIds) {
        long updateTime = System.currentTimeMillis();
        for (Iterator iterator = documentIds.iterator(); iterator.hasNext();) {
            Identifier documentId = (Identifier) iterator.next();
            DocumentEntity document = findDocument(documentId);
            document.setLastRatifiedTimestamp(updateTime);
        }
    }
    
    /**
     * A version that is already preferred cannot be set again. A non-root version is blocked when
     * its parent's current preferred child is server-ratified. A root version has no siblings and
     * is allowed.
     */
    public boolean canSetPreferred(VersionEntity version) {
        Verify.argument(version != null);
        boolean canSetPreferred = true;
        if (version.isPreferred()) {
            canSetPreferred = false;
        } else if (version.getParent() != null) {
            VersionEntity prefChild = version.getParent().getPreferredChild();
            if (prefChild != null && prefChild.isRatifiedByServer()) {
                canSetPreferred = false;
            }
        }
        return canSetPreferred;
    }

    /**
     * Does not consult canSetPreferred, so it also overrides a server-ratified sibling.
     */
    public void setPreferred(VersionEntity version) throws ApplicationException {
        assert (version != null);

        // The given version must be set as being preferred over all other
        // versions who share its parent. Get the parent's current
        // preferred version and clear its preferred status.
        VersionEntity parentVersion = version.getParent();
        // Clearing comes before setting. If the version is already its parent's preferred child,
        // it is cleared here and set again below, so it ends up preferred.
        if (parentVersion != null) {
            VersionEntity currentPreferredVersion = parentVersion.getPreferredChild();
            if (currentPreferredVersion != null) {
                currentPreferredVersion.setPreferred(false);
            }
        }

        // Now the given version can be marked as being preferred over its
        // siblings.
        version.setPreferred(true);
    }

    /**
     * Every check returns false rather than throwing, so track can use this method as its
     * precondition.
     */
    public boolean canTrack(File file) {
        Verify.argument(file != null);
        if (!file.exists() || file.isDirectory()) {
            return false;
        }

        // Check if the file is modifiable at the filesystem level
        DocumentFile docFile = getDocumentFileStore().createDocumentFile(file);
        try {
            if (!docFile.isWriteable()) {
                return false;
            }
        } catch (DocumentFileException e) {
            logger.error("unable to determine if file is writeable", e);
            return false;
        }

        // Check that the file case can support
        // the abstract behavior of modifying version
        // descriptors
        if (!docFile.canSetVersionDescriptor()) {
            return false;
        }

        // Check if the file currently has a version
        // descriptor
        try {
            // Only whether the descriptor can be read matters here; the value itself is ignored.
            docFile.getVersionDescriptor();
        } catch (DocumentFileException e) {
            return false;
        }

        // Check if the file is elegible to be rechromed
        // by a local identity
        FileState state = getFileState(file);
        // Tracked and unsupported files are refused; only FILE_UNTRACKED passes.
        if (state != FileState.FILE_UNTRACKED) {
            return false;
        }

        return true;
    }

    /**
     * The file is stamped with a fresh descriptor for the local identity. Registration is left to
     * the asynchronous FileChangedEvent and RegisterDocumentEvent, so a document entity may not
     * exist yet when this returns.
     */
    public void track(File file) throws ApplicationException {
        // Throws for any file that canTrack rejects, including null.
        Verify.argument(canTrack(file));

        IdentityEntity author = getIdentityManager().getLocalIdentity();

        // If the application attempts to stamp the file without a current local
        // identity then this method has been invoked erroneously.
        assert (author != null);

        DocumentFile docFile = getDocumentFileStore().createDocumentFile(file);

        VersionDescriptor versionDescriptor = new VersionDescriptor(getContext(), author.getId());
        docFile.setVersionDescriptor(versionDescriptor);
        

        new FileChangedEvent(getContext(), docFile.getFile()).dispatchAsynchronously();
        new RegisterDocumentEvent(context, docFile.getFile()).dispatchAsynchronously();
    }

    public boolean canUntrack(File file) {
        Verify.argument(file != null);
        //  assert that it exists
        if (!file.exists() || file.isDirectory()) {
            return false;
        }
        // Check if the file is modifiable at the filesystem level
        if (!file.canWrite()) {
            return false;
        }
        
        // Check if the file supports version descriptors
        DocumentFile docFile = getDocumentFileStore().createDocumentFile(file);
        
        try {
            // Checking stops at the first failure; if canSetVersionDescriptor is false, the
            // descriptor is never read.
            if (!docFile.canSetVersionDescriptor() || docFile.getVersionDescriptor() == null) {
                logger.warn("Cannot stamp file: " + file);
                return false;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Can stamp file: " + file);
                }
            }
        } catch (DocumentFileException e) {
            logger.warn("Unable to get version information: ", e);
            return false;
        }
        
        FileEntity fileEntity = getOsFileRepository().find(file);
        if (null == fileEntity) {
            logger.warn("No file entity for this file");
            return false;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Can untrack is returning true!");
        }

        return true;
    }

    /**
     * The entity is only marked for deletion. The cleared stamp is reported through a
     * VersionDescriptorChangedEvent with a null descriptor, dispatched asynchronously.
     */
    public void untrack(File file) throws ApplicationException {
        Verify.argument(canUntrack(file));

        FileEntity fileEntity = getOsFileRepository().find(file);
        assert (fileEntity != null);
        
        // Register the file for deletion.
        fileEntity.registerForDelete();

        // report the unstamping
        DocumentFile documentFile = getDocumentFileStore().createDocumentFile(file);
        new VersionDescriptorChangedEvent(getContext(), documentFile, null,
                true).dispatchAsynchronously();
    }
    
    /**
     * The entity must be an OsFileEntity, or the cast throws ClassCastException. This path makes
     * no canUntrack check.
     */
    public void untrack(FileEntity fileEntity) throws ApplicationException {
        assert (fileEntity != null);

        // Register the file for deletion.
        fileEntity.registerForDelete();

        DocumentFile documentFile = getDocumentFileStore().createDocumentFile(((OsFileEntity)fileEntity).getFile());
        new VersionDescriptorChangedEvent(getContext(), documentFile, null,
                true).dispatchAsynchronously();
    }
    
    /**
     * Return the state of the file behind the given file entity.
     * @param osFileEntity the file entity.
     * @return the state of the file.
     */
    public FileState getFileState(OsFileEntity osFileEntity) {
        // A null entity is reported as untracked without touching the file system.
        if(null == osFileEntity) {
            return FileState.FILE_UNTRACKED;
        }   
        
        return getStateFile(osFileEntity, osFileEntity.getFile());
        
    }
    
    /**
     * Null and missing paths both count as untracked. Directories always come back as
     * FOLDER_NON_WORKSPACE.
     */
    public FileState getFileState(File file) {
        // A File which does not physically exist on the file system is a
        // degenerate case and will be treated as an unstamped file.
        if (null == file || !file.exists()) {
            return FileState.FILE_UNTRACKED;
        }

        // Return the appropriate states for files and folders
        if (file.isFile()) {
            return getStateFile(null, file);
        } else {
            return getStateFolder(file);
        }
    }

    /**
     * The descriptor is not examined; only a local identity is required.
     */
    public boolean canRegister(VersionDescriptor versionDescriptor) {
        if (getIdentityManager().getLocalIdentity() == null) {
            logger.warn("canRegister() - no local identity");
            return false;
        }
        return true;
    }
    
    public void moveFolder(File oldFolder, File newFolder) throws IOException {
        Verify.argument(oldFolder != null);
        Verify.argument(newFolder != null);
        getOsFileRepository().moveFolder(oldFolder,newFolder);
    }
    
    /**
     * A tracked file is detached from its version, while an untracked one is only marked for
     * deletion. Returns the entity, or null when the file is unknown.
     */
    public Object removeFile(File file) {
        FileEntity fileEntity = findFile(file);
        if (fileEntity != null) {
            if (!fileEntity.isCategoryUntracked()) {
                fileEntity.getVersion().removeFile(fileEntity);
            } else {
                fileEntity.registerForDelete();
            }
        }

        return fileEntity;
    }

    /**
     * The entity found for docFile's path is marked for deletion. A make-master event is then sent
     * that pairs the old version, path and timestamp with docFile's file.
     */
    public Object removeFile(DocumentFile docFile) {
        FileEntity fileEntity = findFile(docFile.getFile());
        if (fileEntity != null) {

            // The file count is read before the entity is marked for deletion. When this entity is
            // the version's only file, the version is flagged as overwritten.
            if (1 == fileEntity.getVersion().getFiles().size()) {
                //  If the file entity that we are removing is the last file entity associated 
                //  with the version, we will set the version status to overwritten.
                fileEntity.getVersion().setStatusOverwritten(true);
            }
            
            //  Mark the file as deleted
            fileEntity.registerForDelete();
            MakeMasterFileInfo overwrittenFile =  new MakeMasterFileInfoImpl(fileEntity.getVersion(),((OsFileEntity)fileEntity).getFile(),fileEntity.getTimestamp());
            MakeMasterFileInfo overwritingFile = new MakeMasterFileInfoImpl(docFile.getFile());
            
            //  create a makemaster manager for the overwritten and overwriting files.
            MakeMasterManager mmMan = new MakeMasterManager(overwrittenFile, overwritingFile);
            //  tell the makemastermanager to send its event. 
            mmMan.sendMakeMasterEvent(getContext(), docFile);

        }
        
        return fileEntity;
    }

    /**
     * A known file with an empty descriptor is accepted even without a local identity, so a file
     * untracked and retracked in the same session can register again. Read failures give false.
     */
    public boolean canRegister(DocumentFile documentFile) {
        Verify.argument(documentFile != null);
        try {
            if (!documentFile.canSetVersionDescriptor()) {
                return false;
            }

            VersionDescriptor versionDescriptor = documentFile.getVersionDescriptor();
            // Allow untracking and retracking of tracked files within the same
            // session. In this case the file's version descriptor will be empty.
            FileEntity fileEntity = findFile(documentFile.getFile());
            if (fileEntity != null && versionDescriptor != null && versionDescriptor.isEmpty()) {
                return true;
            }

            return canRegister(versionDescriptor);
        } catch (DocumentFileException e) {
            logger.warn("", e);
        }

        return false;
    }

    /**
     * Throws when canRegister fails.
     */
    public OsFileEntity register(DocumentFile documentFile, boolean preventAdoption) {

        Verify.argument(canRegister(documentFile));

        return registerHelper.register(documentFile, preventAdoption);
    }

    public OsFileEntity register(DocumentFile documentFile) throws ApplicationException {
        return register(documentFile, false);
    }

    public EmailEntity register(DocumentEmail documentEmail, VersionDescriptor versionDescriptor) {

        Verify.argument(canRegister(versionDescriptor));

        return registerHelper.register(documentEmail, versionDescriptor);
    }

    /**
     * A null id is ignored. A creation failure is logged and swallowed, so the identity may still
     * be absent afterwards.
     */
    protected void ensureIdentityExists(Identifier identityId) {
        if (identityId == null) {
            return;
        }

        IdentityEntity identity = getIdentityRepository().find(identityId);
        if (identity == null) {
            try {
                getIdentityFactory().createLocalRepresentation(identityId);
            } catch (ApplicationException e) {
                logger.error("Could not create the author for id: " + identityId, e);
            }
        }
    }

    public void updateServer() throws ApplicationException {
        ratifyHelper.updateServer();
    }

    public int ratify(Identifier docId) throws ApplicationException {
        Verify.argument(docId != null, "The" + "docId cannot be null");
        return ratifyHelper.ratify(docId);
    }

    public int ratify(List documents) throws ApplicationException {
        Verify.argument(documents != null, "The list id cannot be null");
        return ratifyHelper.ratify(documents);
    }

    public int ratify(DocumentEntity documentToRatify) throws ApplicationException {
        Verify.argument(documentToRatify != null, "The document must exist");
        return ratifyHelper.ratify(documentToRatify);
    }

    /**
     * Ids that no longer resolve, or whose lookup throws, are left out. Lookup errors are logged
     * and not passed on.
     */
    public Set getRecentDocuments() {
        DocumentEntityRepository documentRepository = getDocumentRepository();
        Collection openDocumentIds = getDocumentFileStore().getOpenDocuments();
        Set openDocuments = new HashSet(openDocumentIds.size());
        for (Iterator i = openDocumentIds.iterator(); i.hasNext();) {
            Identifier id = (Identifier) i.next();
            try {
                DocumentEntity openDocument = documentRepository.find(id);
                if (openDocument != null) {
                    openDocuments.add(openDocument);
                }
            } catch (Exception e) {
                // Document may have been overwritten, so there may be trouble
                // finding
                // it.
                logger.error("Error trying to find document " + id, e);
            }
        }

        return openDocuments;
    }

    /**
     * Walks from the version towards the root and stops at the first server-ratified ancestor. Ids
     * are inserted at the front, so the list runs from oldest to newest. For example, unratified
     * v3 with unratified parent v2 and ratified v1 gives [v2, v3]. A null or ratified version
     * gives an empty list.
     */
    private List getUnratifiedParents(VersionEntity version) {
        List unratified = new ArrayList();
        while (version != null && !version.isRatifiedByServer()) {
            unratified.add(0, version.getId());
            version = version.getParent();
        }
        return unratified;
    }

    public Class getEntityClass() {
        return DocumentEntity.class;
    }

    public Class getRegistrationKey() {
        return DocumentManager.class;
    }

    protected DocumentEntity getDocument(Identifier docId) {
        return getDocumentRepository().find(docId);
    }
   
    /**
     * Assess the state of the file and return a satisfactory state value.
     * 
     * @param file The file to assess the state of.
     * @return the state of the file.
     */
    private FileState getStateFile(OsFileEntity fileEntity, File file) {
        // The entity is looked up only when the caller did not supply one.
        if(null == fileEntity) {
            fileEntity = getOsFileRepository().find(file);
        }
        
        // Support is checked before the entity, so a file that cannot hold a version descriptor
        // reports FILE_UNSUPPORTED even when a tracked entity exists for it.
        DocumentFile docFile = getDocumentFileStore().createDocumentFile(file);
        // If the file case does not support version descriptors then state
        // is unsupported.
        if (!docFile.canSetVersionDescriptor()) {
            return FileState.FILE_UNSUPPORTED;
        }

        // Files without an entity or with an untracked one are untracked
        if( fileEntity == null || fileEntity.isCategoryUntracked()){
                return FileState.FILE_UNTRACKED;
        }
        
        return FileState.FILE_TRACKED;

    }

    /**
     * Assess the state of the file and return a satisfactory state value.
     * @param file The file to assess the state of.
     * @return the state of the file.
     */
    private FileState getStateFolder(File file) {
        // A folder might be either:

        // A workspace folder
        // An empty folder containing no other folders.
        // A folder containing other folders.
        // The last two cases are the non-workspace folders.
        // Every folder is currently reported as a non-workspace folder.
        return FileState.FOLDER_NON_WORKSPACE;
    }

    protected void doInitialize(String initDataFolderName) {
        super.doInitialize(initDataFolderName);
    }

    protected void doStart() {
        super.doStart();

        assignHelpers();
    }

    /**
     * Registering and ratifying go through these helpers, and both fields stay null until doStart
     * has run.
     */
    protected void assignHelpers() {
        registerHelper = new DocumentManagerRegisterHelper(this);
        ratifyHelper = new DocumentManagerRatifyHelper(this);
    }

    /**
     * Requires a local identity; without one, the getId call throws NullPointerException.
     */
    protected Identifier getLocalIdentityEditKey() {
        // local identity defines the edit key for
        // most document privacy methods
        return getIdentityManager().getLocalIdentity().getId();
    }
    
    public boolean canOnlyLocalIdentityEdit( Identifier documentId){
        Verify.argument(documentId != null);
        DocumentEntity document = findDocument(documentId);
        return canOnlyLocalIdentityEdit(document);
    }
    
    public boolean canOnlyLocalIdentityEdit( DocumentEntity document ){
        // An unknown document counts as not editable in all of these checks.
        if (document == null) {
            //halt !  we cant edit documents that we don't know about 
            return false;
        }       
        return document.hasEditKey(getLocalIdentityEditKey());
    }
    
    public boolean canLocalIdentityEdit( Identifier documentId) {
        Verify.argument(documentId != null);
        DocumentEntity document = findDocument(documentId);
        return canLocalIdentityEdit(document);
    }

    public boolean canLocalIdentityEdit( File file ){
        Verify.argument(file != null);
        DocumentEntity document = findDocument(file);
        return canLocalIdentityEdit(document);
    }
    
    public boolean canLocalIdentityEdit( DocumentEntity document ){
        if (document == null) {
            //halt !  we cant edit documents that we don't know about 
            return false;
        }        
        return document.canEdit(getLocalIdentityEditKey());
    }
    
    public boolean canEveryoneEdit( Identifier documentId) {
        Verify.argument(documentId != null);
        DocumentEntity document = findDocument(documentId);
        return canEveryoneEdit(document);
    }
    
    public boolean canEveryoneEdit( DocumentEntity document ){
        if (document == null) {
            //halt !  we cant edit documents that we don't know about 
            return false;
        }        
        return document.canEveryoneEdit();
    }
    
    public void onlyLocalIdentityCanEdit( Identifier documentId) throws ApplicationException {
        Verify.argument(documentId != null);
        DocumentEntity document = findDocument(documentId);
        onlyLocalIdentityCanEdit(document);
    }
    
    public void onlyLocalIdentityCanEdit( File file ) throws ApplicationException {
        Verify.argument(file != null);
        DocumentEntity document = findDocument(file);
        onlyLocalIdentityCanEdit(document);
    }    
    
    public void everyoneCanEdit( Identifier documentId) throws ApplicationException {
        Verify.argument(documentId != null);
        DocumentEntity document = findDocument(documentId);
        everyoneCanEdit(document);
    }

    public void everyoneCanEdit( File file ) throws ApplicationException {
        Verify.argument(file != null);
        DocumentEntity document = findDocument(file);
        everyoneCanEdit(document);
    }
    
    /**
     * There are three outcomes. An open document is claimed for the local identity and ratified at
     * once. A document already held locally is left alone. A document held by another identity
     * throws EditKeyChangeFailedException.
     */
    public void onlyLocalIdentityCanEdit( DocumentEntity document ) throws ApplicationException {
        Verify.argument(document != null);
        if( canEveryoneEdit( document) ){
            //set the doc's edit key to be the local identities id
            Identifier localIdentityId = getIdentityManager().getLocalIdentity().getId();
            document.setEditKeyFromClient(localIdentityId);
            ratify(document);
        }else if( !canOnlyLocalIdentityEdit( document) ){             
            //  the document's edit key is some other identity
            throw new EditKeyChangeFailedException(
                    "Document's edit key prevented local identity from taking control");
        }
    }
    
    /**
     * This mirrors onlyLocalIdentityCanEdit. Releasing sets the edit key to null and ratifies, an
     * open document is left alone, and a document held by another identity throws.
     */
    public void everyoneCanEdit( DocumentEntity document ) throws ApplicationException {
        Verify.argument(document != null);
        if( canOnlyLocalIdentityEdit( document) ){
            //  set the documents edit key to null ( everyone can edit )
            document.setEditKeyFromClient(null);
            ratify(document);
        }else if( !canEveryoneEdit( document) ){
            //  the document's edit key is some other identity
            throw new EditKeyChangeFailedException(
                    "Document's edit key prevented local identity from releasing control");
        }
    }

    /**
     * Repairs parents whose getPreferredChild throws IllegalStateException, which this method
     * treats as more than one child being marked preferred. For each such parent one child keeps
     * its flag and every other child is cleared. The document argument is not read.
     */
    private void fixConflictChildren(DocumentEntity document, List versions) {
        // Versions whose children conflict over the preferred flag
        List conflictParents = new ArrayList();
        for (Iterator iterator = versions.iterator(); iterator.hasNext();) {
            VersionEntity versionEntity = (VersionEntity) iterator.next();
           
            try {
                versionEntity.getPreferredChild();
            } catch (IllegalStateException ex) {
                conflictParents.add(versionEntity);
            }
        }
        
        for (Iterator parentIter = conflictParents.iterator(); parentIter.hasNext();) {
            VersionEntity conflictParent = (VersionEntity) parentIter.next();
            List conflictChildren = new ArrayList();
            VersionEntity preferredChild = null;
            for (Iterator versionIter = versions.iterator(); versionIter.hasNext();) {
                VersionEntity conflictChild = (VersionEntity) versionIter.next();
                if (!conflictParent.equals(conflictChild.getParent())) {
                    continue;
                }
                // Selection rule: the first child seen becomes the candidate. Any server-ratified
                // child replaces it, so with several server-ratified children the last one in list
                // order wins. A file-ratified child replaces only a candidate that is not
                // ratified. Each displaced candidate joins the losers.
                if (preferredChild == null || conflictChild.isRatifiedByServer() || 
                        (preferredChild.isNotRatified() && conflictChild.isRatifiedByFile())) {
                    if (preferredChild != null) {
                        conflictChildren.add(preferredChild);
                    }
                    preferredChild = conflictChild;
                    continue;
                }
                conflictChildren.add(conflictChild);
                
            }
            // These checks hold only if the versions list contains every child of the parent. A
            // conflict parent with fewer than two listed children fails here.
            Verify.state(preferredChild != null);
            Verify.state(conflictChildren.size() > 0);
            // Only the losers are changed. The winner keeps its existing flag, which may be false
            // if it was not one of the conflicting children.
            for (Iterator iterator = conflictChildren.iterator(); iterator.hasNext();) {
                VersionEntity versionEntity = (VersionEntity) iterator.next();
                versionEntity.setPreferred(false);
            }
        }
    }

    public Identifier fixVersionHistory(Identifier documentId) {
        DocumentEntity document = findDocument(documentId);
        Verify.argument(document != null);
        List versions = document.getVersions();
		
        // Conflicts are cleared first so that the getPreferredChild calls in the loop below do not
        // meet a parent with several preferred children.
        fixConflictChildren(document, versions);
		
        for (Iterator iterator = versions.iterator(); iterator.hasNext();) {
            VersionEntity versionEntity = (VersionEntity) iterator.next();
            // A child's sequence should not be below its parent's. Such a version is re-attached
            // to an earlier ratified version.
            if (versionEntity.getParent() != null &&  versionEntity.getSequence() < versionEntity.getParent().getSequence()) {
                logger.warn("Found a version whos parent has a larger sequence");
                logger.warn("child " + versionEntity.getDocumentId() + "." + versionEntity.getId() + "."  + versionEntity.getSequence() + "."  + versionEntity.getRatificationStatus());
                logger.warn("parent "+ versionEntity.getParent().getDocumentId() + "." + versionEntity.getParent().getId() + "."  + versionEntity.getParent().getSequence() + "."  + versionEntity.getParent().getRatificationStatus());
                int seqNum = versionEntity.getSequence();
                boolean parentUpdated = false;
                // Searches downward one sequence at a time and stops before sequence 0. For
                // example, a child with sequence 5 checks sequences 4, 3, 2 and 1, and takes the
                // first suitable version at the first of those that has one.
                for (int index = 1; (seqNum - index) > 0; index++) {
                    List parents = document.getVersions(seqNum - index);
                    if (parents != null && parents.size() > 0) {
                        for (Iterator iterator1 = parents.iterator(); iterator1
                                .hasNext();) {
                            VersionEntity parent = (VersionEntity) iterator1.next();
                            // A version that is not ratified is never chosen as the new parent.
                            if (parent.isNotRatified()) continue;
                            logger.warn("new parent is " + parent.getDocumentId() + "." + parent.getId() + "." + parent.getSequence() + "." + parent.getRatificationStatus());
                            // The moved child becomes preferred unless its new parent already
                            // prefers a different child.
                            if (parent.getPreferredChild() != null && !parent.getPreferredChild().equals(versionEntity)) {
                                versionEntity.setPreferred(false);
                            } else {
                                versionEntity.setPreferred(true);
                            }
                            versionEntity.setParent(parent);
                            parentUpdated = true;
                            break;
                        }
                        if (parentUpdated) {
                            break;
                        }
                    }
                }
                // If no ratified version exists below the child's own sequence, the child becomes
                // a root version.
                if (!parentUpdated) {
                    logger.warn("Did not find a parent so the new parent is null");
                    versionEntity.setParent(null);
                }
            }
        }
		
        // Returns the argument unchanged. The repairs are made in place on the document's
        // versions.
        return documentId;
    }


    /**
     * Every failed check throws IncorporateAlternateException with a reason code instead of
     * returning. The first six reasons come from here and the rest from getIncorporateCandiateFile.
     * The order of the checks decides which reason is reported when several conditions fail.
     */
    private DocumentFile deriveDocumentFileForMasterIncorporation(
            DocumentEntity alternateDocument) throws ApplicationException {

        Verify.argument(alternateDocument != null
                && alternateDocument.getLatestKnownVersion() != null);

        IdentityEntity localIdentity = getIdentityManager().getLocalIdentity();
        Verify.state(localIdentity != null,
                "There is no local registered identity.");

        DocumentFamilyStatus familyStatus = alternateDocument
                .getFamilyStatus();
        assert familyStatus != null;

        // The alternate's family status must be "need to decide".
        if (!familyStatus.equals(DocumentFamilyStatus.ALTERNATE_TODO)) {
            throw new IncorporateAlternateException(IncorporateAlternateException.REASON_DOCUMENT_NOT_ALTERNATE_TODO, alternateDocument);
        }

        VersionEntity latestKnownAlternate = alternateDocument
                .getLatestKnownVersion();
        Verify.state(latestKnownAlternate != null,
                "There is not a latest known for "
                        + alternateDocument.getId());

        // Check if the alternate document versions are seen
        // and ratified.
        if (!latestKnownAlternate.hasBeenSeen()) {
            throw new IncorporateAlternateException(IncorporateAlternateException.REASON_NOT_SEEN_LATEST_ALTERNATE, alternateDocument);
        }
        if (!latestKnownAlternate.isRatifiedByServer()) {
            throw new IncorporateAlternateException(IncorporateAlternateException.REASON_LATEST_KNOWN_ALTERNATE_NOT_RATIFIED, alternateDocument);
        }

        if (!alternateDocument.hasLatestKnownMasterVersion()) {
            throw new IncorporateAlternateException(IncorporateAlternateException.REASON_NO_LATEST_KNOWN_MASTER, alternateDocument);
        }

        // do they own the master
        DocumentEntity masterDocument = alternateDocument.getMaster();
        assert masterDocument != null;
        VersionEntity latestKnownMasterVersion = masterDocument
                .getLatestKnownVersion();
        Verify.state(latestKnownMasterVersion != null,
                "There is not a latest known for "
                        + masterDocument.getId());

        // Check if the master document's latest known version is ratified.
        if (!latestKnownMasterVersion.isRatifiedByServer()) {
            throw new IncorporateAlternateException(IncorporateAlternateException.REASON_LATEST_KNOWN_MASTER_NOT_RATIFIED, latestKnownMasterVersion);
        }

        // Check if the local identity is the owner of the master document.
        if (!masterDocument.canEdit(localIdentity)) {
            throw new IncorporateAlternateException(IncorporateAlternateException.REASON_CAN_NOT_EDIT_MASTER, masterDocument);
        }

        // If we have gotten this far the identity file of the master
        // document
        // is acceptable.
        // Lets now try to find the master file we will be manipulating.
        return getIncorporateCandiateFile(latestKnownMasterVersion);
    }
    
    /**
     * Picks the file that shows the given version and rejects it with a reason code if the version
     * has only emails, has neither files nor emails, or if the file is absent, archived, not
     * writable, temporary or modified.
     */
    private DocumentFile getIncorporateCandiateFile(VersionEntity version) throws DocumentFileException, ApplicationException{
        DocumentFile documentFile;
        DocumentFileStore documentFileStore = getDocumentFileStore();
        OsFileEntity fileEntity = (OsFileEntity) version.getOSFileEntityForDisplay();
        if(fileEntity == null) {
            List emailEntities = version.getEmails();
            if(emailEntities.size() > 0) {
                throw new IncorporateAlternateException(IncorporateAlternateException.REASON_LATEST_MASTER_NOT_ON_DISK, version);                    
            }else{
                //  No files and no emails ( something is wrong )
                throw new IncorporateAlternateException(IncorporateAlternateException.REASON_LATEST_MASTER_NOT_FOUND, version);
            }
        }
        
        File file = fileEntity.getFile();
        if (file == null) {
            throw new IncorporateAlternateException(IncorporateAlternateException.REASON_LATEST_MASTER_NOT_FOUND, fileEntity);
        }
        if (fileEntity.isCategoryArchived() ) {
            throw new IncorporateAlternateException(IncorporateAlternateException.REASON_LATEST_MATER_ARCHIVED, fileEntity);
        }
        if (!file.canWrite()) {
            throw new IncorporateAlternateException(IncorporateAlternateException.REASON_LATEST_MASTER_READ_ONLY, fileEntity);
        }
        
        if(!file.exists()){
            throw new IncorporateAlternateException(IncorporateAlternateException.REASON_LATEST_MASTER_NOT_FOUND, fileEntity);
        }
        if(fileEntity.isTemporary()){
            throw new IncorporateAlternateException(IncorporateAlternateException.REASON_LATEST_MASTER_IN_TEMP_DIR, fileEntity);
        }
        
        documentFile =  documentFileStore.createDocumentFile(file);

        if (documentFile.isModified()) {
            throw new IncorporateAlternateException(IncorporateAlternateException.REASON_LATEST_MASTER_MODIFIED, fileEntity);
        }        
        
        return documentFile;        
    }

    /**
     * Never returns false. The derivation either returns a file or throws, so callers must treat
     * the exception as the negative answer.
     */
    public boolean canIncorporateAlternateIntoMaster(DocumentEntity alternateDocument) throws ApplicationException {   
        DocumentFile candidateFile = deriveDocumentFileForMasterIncorporation(alternateDocument);
        return ( candidateFile != null );
    }

    /**
     * Rewrites the master's current file so it carries a new master version that lists the
     * alternate as a contributor. The repository entry comes later, from the asynchronous
     * registration event.
     */
    public void incorporateAlternateIntoMaster(DocumentEntity alternateDocument)
            throws ApplicationException {

        DocumentFile candidateFile = deriveDocumentFileForMasterIncorporation(alternateDocument);
        VersionEntity latestKnownAlternateVersion = alternateDocument
                .getLatestKnownVersion();        
        
        Verify.state(latestKnownAlternateVersion != null,
                "There is not a latest known for "
                        + alternateDocument.getId());

        // Get the master's information.
        DocumentEntity masterDocument = alternateDocument.getMaster();
        VersionEntity latestKnownMasterVersion = masterDocument
                .getLatestKnownVersion();
        Verify.state(latestKnownMasterVersion != null,
                "There is not a latest known for " + masterDocument.getId());

        // Stamp the file with the id of the master doc, the sequence number
        // of this version and the incorporated alternate as contributor.
        Identifier masterDocumentId = masterDocument.getId();
        // The new version follows the master's latest known one; for example, latest sequence 4
        // gives 5.
        int sequenceNumber = latestKnownMasterVersion.getSequence() + 1;
        VersionDescriptor descriptor = candidateFile
                .getVersionDescriptor();
        assert descriptor != null;
        // makeNewVersion runs first, so the master id, sequence and contributor set next apply to
        // the new version.
        descriptor.makeNewVersion(getContext(), getIdentityManager()
                .getLocalIdentity().getId());
        descriptor.setDocumentId(masterDocumentId);
        descriptor.setSequenceNumber(sequenceNumber);
        descriptor.addContributor(latestKnownAlternateVersion);
        candidateFile.setVersionDescriptor(descriptor);

        // Register the file with the local repository and create the version.
        new RegisterDocumentEvent(context, candidateFile.getFile())
                .dispatchAsynchronously();

    }
}
