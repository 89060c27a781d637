/*
 * Wraps a document's DocumentDTO and answers questions about its version graph, its family of
 * master and alternates, its files and its edit key. Reads go through getDTO and writes through
 * getModifiedDTO. Versions, files, version relations and family members come from related
 * repositories and are cached in fields that clearRelatedEntities resets; most caches are reloaded
 * whenever isCurrentUnitOfWorkActive reports true. The preferred version list, whose last element
 * is the latest known version, drives the latest known, seen, available, reachable and visible
 * lookups. Those lookups decide the family status of alternates, which the alternate listings
 * filter on, and upward walks over parents and contributors throw IllegalStateException when they
 * detect a loop.
 */
package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentEntityRepository;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.EmailEntityRepository;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.domain.document.RelatedVersionEntity;
import com.jalteza.domain.document.RelatedVersionEntityRepository;
import com.jalteza.domain.document.RootNode;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionEntityFactory;
import com.jalteza.domain.document.VersionEntityRepository;
import com.jalteza.domain.document.dto.DocumentDTO;
import com.jalteza.domain.entity.CategoryEntityImpl;
import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.filearchive.FileArchive;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.IoUtils;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

/**
 * <p>
 * An entity representing a document together with its versions, files
 * and alternates.
 * </p>
 * 
*/
public class DocumentEntityImpl extends CategoryEntityImpl
    implements DocumentEntity  {

    private static final Logger logger = Logger.getLogger(DocumentEntityImpl.class);
    
    public DocumentEntityImpl(EntityContext context, DataTransferObject dto, 
                              boolean isPersistent) {
        super(context, dto, isPersistent);
    }

    public Class getRepositoryClass() {
        return DocumentEntityRepository.class;
    }

    /**
     * Both DTO casts assume the DTO given to the constructor is a DocumentDTO; any other type
     * fails here with a ClassCastException.
     */
    private DocumentDTO getDocumentDTO() {
        return (DocumentDTO) getDTO();
    }

    private DocumentDTO getModifiedDocumentDTO() {
        return (DocumentDTO) getModifiedDTO();
    }

    protected VersionEntityRepository getVersionRepository() {
		return (VersionEntityRepository) getRelatedRepository(VersionEntityRepository.class);
    }

    protected VersionEntityFactory getVersionFactory() {
		return (VersionEntityFactory) getRelatedFactory(VersionEntityFactory.class);
    }

    protected OsFileEntityRepository getOsFileRepository() {
		return (OsFileEntityRepository) getRelatedRepository(OsFileEntityRepository.class);
    }

    protected EmailEntityRepository getEmailRepository() {
        return (EmailEntityRepository) getRelatedRepository(EmailEntityRepository.class);
    }

    protected RelatedVersionEntityRepository getRelatedVersionRepository() {
        return (RelatedVersionEntityRepository) getRelatedRepository(RelatedVersionEntityRepository.class);
    }

    FileArchive getFileArchive() {
        return (FileArchive) getContext().getService(FileArchive.class);
    }

    public void setMasterId(Identifier masterId) {
        // Compares against the stored raw master id, which may be null, not against getMasterId,
        // which substitutes this document's own id for null. Only a real change touches the
        // modified DTO, and it also drops the cached master so the next getMaster call reloads it.
        if (!ObjectUtils.equals(masterId, ((DocumentDTO) getDTO()).getMasterId())) {
            ((DocumentDTO) getModifiedDTO()).setMasterId(masterId);
            master = null;      // reset to 'unknown'
        }
    }

    public boolean isMaster() {
        // A document is its own master either when no master id is stored or when the stored id is
        // its own id; getMasterId maps the first case onto the second.
        return (getMasterId() == null || getId().equals(getMasterId()));
    }

    public boolean isAlternate() {
        return !isMaster();
    }

    /*
     * Determines if this document is a master, a done alternate or an alternate
     * still to do.
     */ 
    public DocumentFamilyStatus getFamilyStatus() {
    	if (isMaster()) {
    		return DocumentFamilyStatus.MASTER;
    	} else {
            // For an alternate, the Verify.state below requires a preferred version to exist; the
            // alternate listings skip documents without a latest known version before calling this
            // method, so they never reach that check.
            VersionEntity latestKnownAlternateVersion = getLatestKnownVersion();
            
            Verify.state(latestKnownAlternateVersion != null,
                    "There is not a latest known for " + getId());

           /* 
            * The alternate is done when its latest known version contributes (other than
            * as parent) to a version of a document with the same master.
            */
            if (latestKnownAlternateVersion.hasBeenSeen()) {
                // Example: alternate A's latest known version V has been seen and is used as a
                // non-parent contributor of a version in document D. If D has the same master as
                // A, A is ALTERNATE_DONE. If V only appears as a parent, or every derived document
                // has another master, A stays ALTERNATE_TODO.
                List versionsDerivedFromLatestKnown = getRelatedVersionRepository().findByContributorVersion(latestKnownAlternateVersion);
                
                for (Iterator versionIterator = versionsDerivedFromLatestKnown.iterator(); versionIterator.hasNext();) {
                    RelatedVersionEntity versionDerivedFromLatestKnown = (RelatedVersionEntity)versionIterator.next();
                    if (!versionDerivedFromLatestKnown.isParent()) {
                        DocumentEntity documentDerivedFromLatestKnown = versionDerivedFromLatestKnown.getDerivedDocument();
                        // the version is in a document with this master
                        if (documentDerivedFromLatestKnown.getMasterId().equals(getMasterId())) {
                            return DocumentFamilyStatus.ALTERNATE_DONE;
                        }
                    } 
                }
                return DocumentFamilyStatus.ALTERNATE_TODO;
            } 
            // latest known version has not been seen
            else {
            	return DocumentFamilyStatus.ALTERNATE_DONE;
            }
    	}
    }
    
    public List getAlternates() {
    	// Recomputes when nothing is cached or when a unit of work is active, so inside a unit of
    	// work every call queries the repository again.
    	if (alternates == null || isCurrentUnitOfWorkActive()) {
            if (isMaster()) {
            	// A master looks up its own family and an alternate looks up its master's family,
            	// so every member of a family gets the same list before the master is removed from
            	// it.
            	alternates = ((DocumentEntityRepository) getRepository()).findAlternates(this);
            } else {
            	alternates = ((DocumentEntityRepository) getRepository()).findAlternates(getMaster());
            }                

            // the master itself is not an alternate
            alternates.remove(getMaster());
        }
        return alternates;
    }
    
    public List getAlternatesDone() {
    	if (alternatesDone == null || isCurrentUnitOfWorkActive()) {
    		// Reuses the family-status filter with the unacknowledged flag off, so every alternate
    		// whose status is ALTERNATE_DONE is kept.
    		alternatesDone = getAlternatesWithFamilyStatus(DocumentFamilyStatus.ALTERNATE_DONE, false);
    	}
    	return alternatesDone;
    }
    
    public List getAlternatesTodo() {
    	if (alternatesTodo == null || isCurrentUnitOfWorkActive()) {
    		alternatesTodo = getAlternatesWithFamilyStatus(DocumentFamilyStatus.ALTERNATE_TODO, false);
    	}
    	return alternatesTodo;
    }
    
    public List getSeenVersions() {
    	// Scans every version of the document, not just the preferred ones, and keeps the seen
    	// ones in the repository's order.
    	List seenVersions = new ArrayList();
    	Iterator iterator = getVersions().iterator();
    	while(iterator.hasNext()) {
    		VersionEntity versionEntity = (VersionEntity)iterator.next();
    		if(versionEntity.hasBeenSeen()) {
    			seenVersions.add(versionEntity);
    		}
    	}
    	return seenVersions;
    }
    
    
    public boolean isLatestKnownPredecessorLatestSeen() {
        // Example: if the latest known version has sequence 4 and its parent is sequence 3, the
        // result is true only when sequence 3 is also the latest seen preferred version. It is
        // false when there is no latest known version or when that version has no parent.
        VersionEntity latestSeen = getLatestSeenVersion();
        VersionEntity latestKnown = getLatestKnownVersion();
        if (null != latestKnown) {
            VersionEntity predecessor = latestKnown.getParent();
            return (null != predecessor && predecessor.equals(latestSeen));
        } 
        return false;
    }
    
    public boolean hasAlternatesTodo() {
    	List alternates = getAlternatesTodo();
    	return alternates != null && alternates.size() > 0;
    }
    
    public boolean hasNewAlternateTodo() {
    	// Differs from hasNewAlternatesTodo by also counting alternates whose origin is UNEXPECTED
    	// and whose status is ALTERNATE_TODO, even when their latest reachable version is already
    	// acknowledged.
    	List alternatesTodo = getLatestAvailableUnacknowledgedAlternatesTodoVersions();
        List unexpectedAlternatesTodo = getUnexpectedAlternatesTodo();
    	return alternatesTodo.size() > 0 || unexpectedAlternatesTodo.size() > 0;
    }
    
    public List getUnexpectedAlternatesTodo() {
        List alternateDocuments = getAlternates();
        LinkedList returnList = new LinkedList();
        for (Iterator alternateIterator = alternateDocuments.iterator(); alternateIterator.hasNext();) {
            DocumentEntity alternateDocument = (DocumentEntity) alternateIterator.next();
            // Skipping alternates with no latest known version keeps getFamilyStatus from hitting
            // its Verify.state check on them.
            if (alternateDocument.getLatestKnownVersion() != null) {
                // The origin must equal the defined UNEXPECTED origin, so a raw origin value that
                // getOriginReason rebuilds into a new DocumentOrigin matches only if
                // DocumentOrigin.equals accepts it.
                if (DocumentOrigin.UNEXPECTED.equals(alternateDocument.getOriginReason()) &&
                        DocumentFamilyStatus.ALTERNATE_TODO.equals(alternateDocument.getFamilyStatus())) {
                    returnList.add(alternateDocument);
                }
            }
        }
        return returnList;
    }

    /*
     * Returns the alternates TODO whose latest available version is not acknowledged
     */
    public List getUnacknowledgeAlternatesTodo() {
    	// Same filter as getAlternatesTodo with the unacknowledged flag on, which also drops
    	// alternates whose latest reachable version is acknowledged as available.
    	if (unacknowledgeAlternatesTodo == null || isCurrentUnitOfWorkActive()) {
    		unacknowledgeAlternatesTodo = getAlternatesWithFamilyStatus(DocumentFamilyStatus.ALTERNATE_TODO, true);
    	}
    	return unacknowledgeAlternatesTodo;
    }

    public boolean hasUnacknowledgedAlternatesTodo() {
    	List unacknowledgedTDs = getUnacknowledgeAlternatesTodo();
    	return unacknowledgedTDs.size() > 0;
    }

    public boolean hasNewAlternatesTodo() {
    	List alternatesTodo = getLatestAvailableUnacknowledgedAlternatesTodoVersions();
    	return alternatesTodo.size() > 0;
    }
    
    /**
     * Returns versions rather than documents: for each ALTERNATE_TODO alternate, its latest
     * reachable version is added when that version exists and is not yet acknowledged as
     * available.
     */
    public List getLatestAvailableUnacknowledgedAlternatesTodoVersions() {
        List alternateDocuments = getAlternates();
        LinkedList returnList = new LinkedList();
        for (Iterator alternateIterator = alternateDocuments.iterator(); alternateIterator.hasNext();) {
            DocumentEntity alternateDocument = (DocumentEntity) alternateIterator.next();
            if (alternateDocument.getLatestKnownVersion() != null) {
                if(alternateDocument.getFamilyStatus().equals(DocumentFamilyStatus.ALTERNATE_TODO)) {
                    VersionEntity latestAvailableVersion = alternateDocument.getLatestReachableVersion();
                    if(latestAvailableVersion != null) {
                        if(!latestAvailableVersion.isAcknowledgedAvailable()) {
                            returnList.add(latestAvailableVersion);
                        }
                    }
                }
            }
        }
        return returnList;
    }
    
    private List getAlternatesWithFamilyStatus(DocumentFamilyStatus status, boolean onlyUnacknowledged) {
    	List alternateDocuments = getAlternates();
    	LinkedList returnList = new LinkedList();
        for (Iterator alternateIterator = alternateDocuments.iterator(); alternateIterator.hasNext();) {
            DocumentEntity alternateDocument = (DocumentEntity) alternateIterator.next();
            if (alternateDocument.getLatestKnownVersion() != null) {
                // Status values are compared by reference here, unlike the equals calls used by
                // the other listings.
                if(alternateDocument.getFamilyStatus() == status) {
                	if (!onlyUnacknowledged || !alternateDocument.isLatestAvailableVersionAcknowledged()) {
                		returnList.add(alternateDocument);
                	}
                }
            }
        }
        return returnList;
    }

    public Identifier getMasterId() {
        // A null stored master id means the document is its own master, so callers always get an
        // identifier back. Use isMasterKnown to tell whether a master id is actually stored.
        Identifier masterId = ((DocumentDTO) getDTO()).getMasterId();
        if (masterId != null) { 
            return masterId; 
        } else {
            // the master is this document
            return getId();
        }
    }

    public boolean isMasterKnown() {
        return ((DocumentDTO) getDTO()).getMasterId() != null;
    }

    public void setLastRatifiedTimestamp(long lastRatifiedTimestamp) {
        ((DocumentDTO) getModifiedDTO(false)).setLastRatifiedTimestamp(lastRatifiedTimestamp);
    }

    public long getLastRatifiedTimestamp() {
        return ((DocumentDTO) getDTO()).getLastRatifiedTimestamp();
    }

    public DocumentOrigin getOriginReason() {
        // Defined origin codes map to their shared DocumentOrigin; any other stored code is
        // wrapped in a new DocumentOrigin built from the raw value, so this never returns null.
        int dtoOriginReason = ((DocumentDTO) getDTO()).getOriginReason();
        DocumentOrigin origin = DocumentOrigin.getDefinedOrigin(dtoOriginReason);
        if(origin != null) {
            return origin;
        } else {
            return new DocumentOrigin(dtoOriginReason, 11);
        }
    }
    
    public void acknowledgeOriginReason() {
        DocumentOrigin before = getOriginReason();
        // The acknowledged form is produced by DocumentOrigin itself, and only its integer code
        // goes back into the modified DTO.
        DocumentOrigin after = before.acknowledge();
        ((DocumentDTO) getModifiedDTO()).setOriginReason(after.getOriginReason());
    }

    public void setActivityGenerationNumber(int i) {
        // The number may only stay the same or grow and must be positive. Example: with a current
        // value of 3, setting 5 stores 5, setting 3 fails no check but writes nothing, and setting
        // 2 or 0 fails the Verify.argument check.
        Verify.argument(i>0 && i >=  getActivityGenerationNumber(), "Setting from " + getActivityGenerationNumber() + " to " + i + " on doc " + getId());
        if (i>getActivityGenerationNumber()) {
            ((DocumentDTO) getModifiedDTO()).setActivityGenerationNumber(i);
        }
    }
    
    public int getActivityGenerationNumber() {
        return ((DocumentDTO) getDTO()).getActivityGenerationNumber();
    }
    
    public int getEditKeyFingerprint() {
        return ((DocumentDTO) getDTO()).getEditKeyFingerprint();
    }

    /*
     * Sets the current edit key fingerprint.
     */ 
    public void setEditKeyFingerprint(int fingerprint) {
        ((DocumentDTO) getModifiedDTO()).setEditKeyFingerprint(fingerprint);
    }

    public Identifier getEditKey() {
        return ((DocumentDTO) getDTO()).getEditKey();
    }
    
    public EditKeyStatus getEditKeyStatus(Identifier localIdentityId){
        // Compares the stored edit key with the given local identity to tell whether nobody, this
        // identity or someone else holds the key.
        return translateIntoEditKeyStatus(localIdentityId, getEditKey());
    }
    
    
    public Identifier getExpectedEditKey() {
        return ((DocumentDTO) getDTO()).getExpectedEditKey();
        
    }
    
    public EditKeyStatus getExpectedEditKeyStatus(Identifier localIdentityId){
        // Same three-way decision as getEditKeyStatus, applied to the expected edit key instead of
        // the current one.
        return translateIntoEditKeyStatus(localIdentityId, getExpectedEditKey());
    }
    
    private EditKeyStatus translateIntoEditKeyStatus(Identifier localIdentityId, Identifier editKey) {
        // A null key is read as nobody holding it, which also makes canEveryoneEdit true when the
        // current key is null.
        if (null == editKey) {
            return EditKeyStatus.NOBODY;
            
        } else if (editKey.equals(localIdentityId)) {
            return EditKeyStatus.ME;
            
        } else {
            return EditKeyStatus.OTHER;
        }        
    }
    
    public void setEditKeyFromClient(Identifier editKey) {
     
        // Taking the server path first also resets the fingerprint to DIRTY_FINGERPRINT. Setting
        // the expected key to the same value afterwards makes a later acknowledgeEditKey call
        // return without a change.
        setEditKeyFromServer(editKey);        
        
        // the expected key is set to the same value
        ((DocumentDTO) getModifiedDTO()).setExpectedEditKey(editKey);

    }
    
    /*
     * Sets the edit key and resets the edit key fingerprint.
     */
    public void setEditKeyFromServer(Identifier editKey) {
        ((DocumentDTO) getModifiedDTO()).setEditKey(editKey);
        // Any change of edit key invalidates the stored fingerprint. DIRTY_FINGERPRINT marks it as
        // reset.
        setEditKeyFingerprint(DocumentDTO.DIRTY_FINGERPRINT);

    }

    public void acknowledgeEditKey(Identifier editKey) {
        // Decides from the stored keys alone, not from the argument. When the current and expected
        // keys already match (both null, or equal), nothing is written; otherwise the expected key
        // becomes the given key, which may differ from the current key.
        DocumentDTO dto = (DocumentDTO) getDTO();
        if ((dto.getEditKey() != null && dto.getEditKey().equals(dto.getExpectedEditKey())) ||
             (null == dto.getEditKey() && null == dto.getExpectedEditKey())) {
            return;
        } else {
            ((DocumentDTO) getModifiedDTO()).setExpectedEditKey(editKey);
        }
    }

    public boolean canEdit(IdentityEntity identity) {
        // Both identity overloads check the identity for null first and then delegate to the
        // identifier overloads.
        Verify.argumentNotNull(identity, "identity");
        return canEdit(identity.getId());
    }

    public boolean canEdit(Identifier id) {
        Verify.argumentNotNull(id, "id");
    	// Editing is open to all when no edit key is set; otherwise only the identity holding the
    	// key may edit.
    	return canEveryoneEdit() || hasEditKey(id);
    }

    public boolean hasEditKey(IdentityEntity identity) {
        Verify.argumentNotNull(identity, "identity");
    	return hasEditKey(identity.getId());
    }

    public boolean hasEditKey(Identifier id) {
        Verify.argumentNotNull(id, "id");
    	// Calling equals on the non-null id makes a null edit key yield false rather than an
    	// exception.
    	return id.equals(getEditKey());
    }
    
    public boolean canEveryoneEdit() {
        return getEditKey() == null;
    }

    /**
     * Returns the list of preferred versions of this document, the latest
     * being the last element.
     *    
     * The list is kept by this instance once it has been loaded.
     *      
     * @return List of VersionEntity
     */
    
    protected List getPreferred() {
        // Unlike the other caches, this list is loaded once and not reloaded when a unit of work
        // is active; only clearRelatedEntities empties it.
        if (preferredVersions == null) {
            preferredVersions = getVersionRepository().findPreferred(this);
        }
        if (logger.isDebugEnabled()) {
            if (preferredVersions != null) {
                logger.debug(getId() + " Preferred size " + preferredVersions.size());
            }
        }
        return preferredVersions;
    }

    /**
     * Returns the preferred root version of the graph that represents this
     * document. When none is set yet, it is taken from the preferred child of
     * the ratification version history.
     * 
     * @return The preferred root version, otherwise null.
     */ 
    public VersionEntity getPreferredRootVersion() {
        // The root is derived lazily from the ratification history, which is built anew on each
        // call. clearRelatedEntities does not reset this field, so a root set or derived once is
        // kept.
        if (preferredRoot == null) {
            RootNode rootNode = getRatificationVersionHistory();
            if (rootNode != null) {
                if (rootNode.getPreferredChild() != null) {
                    preferredRoot = rootNode.getPreferredChild().getVersion(); 
                }
            }
        }
        
        if (preferredRoot != null) {
            // Whether derived or set through setPreferredRootVersion, the cached root must be
            // marked preferred and have no parent, or Verify.state rejects it.
            Verify.state(preferredRoot.isPreferred());
            Verify.state(preferredRoot.getParentId() == null);
        }
        return preferredRoot;
    }

    public DocumentEntity getParentDocument() {
        RelatedVersionEntity parentRelation = getParentRelation();
        return parentRelation == null ? null : parentRelation.getContributorDocument();
    }

    public VersionEntity getParentVersion() {
        RelatedVersionEntity parentRelation = getParentRelation();
        return parentRelation == null ? null : parentRelation.getContributorVersion();
    }

    private RelatedVersionEntity getParentRelation() {
        // Takes the first contributor relation marked as parent among the relations whose derived
        // document is this one; null when none is marked as parent.
        RelatedVersionEntity parentRelation = null;
        for(Iterator i = getContributorRelatedVersions().iterator(); i.hasNext();) {
            RelatedVersionEntity relation = (RelatedVersionEntity) i.next();
            if (relation.isParent()) {
                parentRelation = relation;
                break;
            }
        }
        return parentRelation;
    }

    /**
     * Sets the given version as being <b>the</b> preferred root version of the 
     * graph representing the contents of this document
     * 
     * Constraints:
     * - The given version must be an actual root.
     * - This version will be marked as preferred.
     */
    public void setPreferredRootVersion(VersionEntity version) {
        // The given version must be non-null and have no parent id. It is cached before being
        // marked preferred, and that order matters because getPreferredRootVersion checks the
        // preferred flag on every read.
        Verify.argument(version != null);
        Verify.argument(version.getParentId() == null);
        this.preferredRoot = version;
        preferredRoot.setPreferred(true);
    }
    

    /**
     * Returns the parent for the given version.
     * 
     * When the version is persistent, its own parent is returned.
     *
     * Otherwise the search starts from the latest known version (or the server
     * ratified version when there is none) and moves up through the parents,
     * skipping versions that are not ratified or whose sequence is not lower
     * than the sequence of the given version.
     *
     * @param version represents a possible child of a preferred parent.
     */
    public VersionEntity getParentVersion(VersionEntity version) {
        Verify.argument(version != null);

        VersionEntity parent = null;
        
        // A persistent version already records its parent. Only a version that is not yet
        // persistent needs a parent chosen from the preferred chain.
        if (version.isPersistent()) {
            parent = version.getParent();
        } else {
            // The search starts at the newest preferred version, and falls back to the server
            // ratified version when the document has no preferred versions at all.
            parent = getLatestKnownVersion();
            if (parent == null) {
                parent = getServerRatifiedVersion();
            }
            
            int seqNum = version.getSequence(); 
            
            // Climbs while the candidate is not older than the new version or is not ratified.
            // Example: a new version with sequence 5 and a chain 7 (ratified), 4 (not ratified), 2
            // (ratified) skips 7 and 4 and returns 2; the result is null when the chain ends
            // first.
            while( 
                        parent != null && 
                        ( parent.getSequence() >=seqNum || parent.isNotRatified() )
                        ) {
                
                // Each parent must have a lower sequence than its child. A candidate whose parent
                // has a higher sequence shows a loop or a bad reference, so both ends are logged
                // and the walk stops with IllegalStateException instead of climbing on.
                if (
                        parent != null &&
                        parent.getParent() != null &&
                        parent.getSequence() < parent.getParent().getSequence()) {
                    logger.error("We have a loop or bad reference in our parent tree");
                    logger.error(
                            "child " + parent.getDocumentId() + "." + 
                            parent.getId() + "." +
                            parent.getSequence() + "." +
                            parent.getRatificationStatus());
                    logger.error("parent " + parent.getParent().getDocumentId() + "." + 
                            parent.getParent().getId() + "." +
                            parent.getParent().getSequence() + "." +
                            parent.getParent().getRatificationStatus());
                    throw new IllegalStateException("We have a loop or bad reference in our parent tree");
                }
                
                parent = parent.getParent();
            }
        }
        
        return parent;
    }

    public List getVersions() {
        if (versions == null || isCurrentUnitOfWorkActive()) {
            versions = getVersionRepository().find(this);
        }
        return versions;
    }
    
    public DocumentEntity getMaster() {
        // Reloaded through the repository whenever a unit of work is active or setMasterId has
        // cleared the cache.
        if (master == null || isCurrentUnitOfWorkActive()) {
            master = ((DocumentEntityRepository) getRepository()).findMaster(this);
        }
        return master;
    }

    public void setMaster(DocumentEntity master) {
        // The self-master guard runs only when assertions are enabled; the id is then stored
        // through setMasterId, which also clears the cached master.
        assert !master.equals(this) : "Cannot make a document a master of itself";
        setMasterId(master.getId());
    }

    public void addVersion(VersionEntity version) {
        Verify.argument(version != null, "specified version must not be null");
        // Ties the version to this document through the version itself; the cached versions list
        // is left as it is until it is next reloaded.
        version.setDocument(this);
    }

    public VersionEntity addVersion(VersionEntity parent, Identifier id, int sequence,
                       String label, Identifier authorId) {
        Identifier parentId = (parent != null) ? parent.getId() : null;
        return addVersion(parentId, id, sequence, label, authorId);
    } 
    
    public VersionEntity addVersion(Identifier parentId, Identifier id, int sequence,
                       	String label, Identifier authorId)  {
        // The factory creates the version under this document's id; a null parent id makes the new
        // version a root.
        return getVersionFactory().create(getId(), parentId, id, sequence, label, authorId);
    }

	public List getVersions(int sequence) {
		// Queried from the repository on every call and never cached.
		return getVersionRepository().find(this, sequence);
	}
    
    public String getFileExtension() {
        String referenceFileName = getReferenceFileName();
        return IoUtils.getFileExtension(referenceFileName);
    }

    public List getFiles() {
        // getOsFiles and getEmails both return fresh copies, so adding the emails here leaves the
        // cached file lists unchanged; OS files come first, then emails.
        List results = getOsFiles();
        results.addAll(getEmails());
        return results;
    }

    public List getOsFiles() {
        if (osFiles == null || isCurrentUnitOfWorkActive()) {
            osFiles = getOsFileRepository().find(this);
        }
        // A copy is handed out so callers, such as getFiles, can change the list without changing
        // the cache.
        return new ArrayList(osFiles);
    }

    public List getEmails() {
        if (emails == null || isCurrentUnitOfWorkActive()) {
            emails = getEmailRepository().find(this);
        }
        return new ArrayList(emails);
    }

    public void addFile(FileEntity file) {
        Verify.argument(file != null, "specified file must not be null");
        file.setDocument(this);
    }

    public List getRelatedVersions() {
        if (relatedVersions == null || isCurrentUnitOfWorkActive()) {
            // Relations found by document, as opposed to the contributor and derived lookups
            // below, which search from one side of each relation.
            relatedVersions = getRelatedVersionRepository().findByDocument(this);
        }
        return relatedVersions;
    }

    public List getContributorRelatedVersions() {
        if (contributorRelatedVersions == null || isCurrentUnitOfWorkActive()) {
            // Relations in which this document is the derived side; getParentRelation picks the
            // parent among them.
            contributorRelatedVersions = getRelatedVersionRepository().findByDerivedDocument(this);
        }
        return contributorRelatedVersions;
    }

    public VersionEntity getMasterPredecessor() {
        // A master has no master predecessor; an alternate starts the contributor walk with an
        // empty list of visited document ids.
        if (isMaster()) {
            return null;
        } else {
            return getMasterPredecessor(this, new ArrayList());
        }
    }
        
    private VersionEntity getMasterPredecessor(DocumentEntity document, List documentsVisited) {
        // Records each document before following its contributors so that returning to it can be
        // detected as a loop.
        documentsVisited.add(document.getId());
        List prefVersions = ((DocumentEntityImpl)document).getPreferred();  
        if (prefVersions.isEmpty()) {
        	return null;
        } else {
            // The walk starts from the first preferred version, the oldest in the preferred list,
            // because the contributors of that first version show where the document came from.
            VersionEntity firstVersion = (VersionEntity)prefVersions.get(0);
            List contributors = firstVersion.getContributorRelatedVersions();
            // If there is just one contributor
            boolean onlyOneContributor = contributors.size() == 1;
            // A single contributor is followed whether or not it is the parent; with several, only
            // the parent relation is followed, and null is returned when none of them is the
            // parent.
            if (onlyOneContributor) {
                RelatedVersionEntity relatedVersionEntity = (RelatedVersionEntity) contributors.get(0);    
                return getMasterPredecessor(relatedVersionEntity, documentsVisited);
            } else {
                // Otherwise follow the parent relation
                for (Iterator iterator = contributors.iterator(); iterator.hasNext();) {
                    RelatedVersionEntity relatedVersionEntity = (RelatedVersionEntity) iterator.next();
                    if (relatedVersionEntity.isParent()) {
                        return getMasterPredecessor(relatedVersionEntity, documentsVisited);
                    }
                }
                return null;
            }
        }
    }
        
        
    private VersionEntity getMasterPredecessor(RelatedVersionEntity relatedVersionEntity, List documentsVisited) {
        // Returns the contributor version as soon as its document is a master; otherwise continues
        // from that document's own first preferred version.
        VersionEntity contributorVersion = relatedVersionEntity.getContributorVersion();
        // Check for a possible master predecessor
        DocumentEntity contributorDocument = contributorVersion.getDocument();
        if (contributorDocument.isMaster()) {
            return contributorVersion;
        } else {
            // Example: if alternate A was derived from alternate B and B from A, the second visit
            // to A's id throws IllegalStateException instead of recursing forever.
            if (!documentsVisited.contains(contributorDocument.getId())) {
                return getMasterPredecessor(contributorDocument, documentsVisited);
            } else {
                // The contributor document was already visited: the contributors form a loop.
                logger.error("This contributor introduces a loop in the contributors " + contributorVersion.getDocumentId() + "," + contributorVersion.getId() + "." + contributorVersion.getSequence());
                throw new IllegalStateException("Infinite loop trying to find the master predecessor");
            }
        }
    }
        
    public List getDerivedRelatedVersions() {
        if (derivedRelatedVersions == null || isCurrentUnitOfWorkActive()) {
            // Relations in which this document contributes to another; getFamilyStatus runs a
            // similar lookup for a single version.
            derivedRelatedVersions = getRelatedVersionRepository().findByContributorDocument(this);
        }
        return derivedRelatedVersions;
    }

    public List getAuthors() {
        // Collects one author per version in version order, so an author who wrote several
        // versions appears several times.
        List versions = getVersions();
        List authors = new ArrayList();
        for(Iterator iterator = versions.iterator(); iterator.hasNext();) {
            VersionEntity version = (VersionEntity)iterator.next();
            authors.add(version.getAuthor());
        }
        return authors;   
    }

    public String getName() {
        // The name is the title, which is the DTO label.
        return getTitle();
    }

    public String getTitle() {
        return getDocumentDTO().getLabel();
    }

    public Identifier getServerRatifiedVersionId() {
        return getDocumentDTO().getServerRatifiedVersionId();
    }

    public VersionEntity getServerRatifiedVersion() {
        Identifier  serverRatifiedVersionId = getServerRatifiedVersionId();
        // Looks the version up by the stored id on every call; nothing is cached.
        return getVersionRepository().find(serverRatifiedVersionId);
    }

    public void setServerRatifiedVersion(VersionEntity  serverRatifiedVersion) {
        // A null version clears the stored id.
        Identifier id = (serverRatifiedVersion != null) ? serverRatifiedVersion.getId() : null;
        setServerRatifiedVersionId(id);
    }

    public void setServerRatifiedVersionId(Identifier serverRatifiedVersionId) {
        // Only a real change creates or touches the modified DTO.
        if (!ObjectUtils.equals(serverRatifiedVersionId, getServerRatifiedVersionId())) {
            getModifiedDocumentDTO().setServerRatifiedVersionId(serverRatifiedVersionId);
        }
    }

    /*
     * Follows the parents of the latest reachable version until an acknowledged available ancestor is found
     */ 
    public VersionEntity getExpectedLatestAvailableVersion() {
        // Starts from the newest reachable preferred version and climbs parents to the nearest one
        // acknowledged as available; null when no ancestor is.
        return getLatestAcknowledgedAvailableAncestor(getLatestReachableVersion());    	
    }

    /*
     * Follows the parents of the given version until an acknowledged ancestor is found
     */ 
    private VersionEntity getLatestAcknowledgedAncestor(VersionEntity actual) {
        // An acknowledged or null input is returned as is; otherwise the parent chain is climbed
        // to the nearest acknowledged ancestor, or null if none is acknowledged.
        if (actual != null && !actual.isAcknowledged()) {
            for(VersionEntity candidate = actual; candidate != null; candidate = candidate.getParent()) {
                if(candidate.isAcknowledged()) {
                    return candidate;
                }
            }
            return null;
        } else {
            return actual;
        }
    }
    
    /*
     * Follows the parents of the given version until an acknowledged available ancestor is found
     */ 
    private VersionEntity getLatestAcknowledgedAvailableAncestor(VersionEntity actual) {
        // Same climb as getLatestAcknowledgedAncestor, testing the acknowledged-available flag
        // instead of the acknowledged flag.
        if (actual != null && !actual.isAcknowledgedAvailable()) {
            for(VersionEntity candidate = actual; candidate != null; candidate = candidate.getParent()) {
                if(candidate.isAcknowledgedAvailable()) {
                    return candidate;
                }
            }
            return null;
        } else {
            return actual;
        }
    }
    
    public VersionEntity getLatestKnownVersion() {
        VersionEntity latestKnown = null;
        List versions = getPreferred();
        if (versions != null && versions.size() > 0) {
            // Null when the preferred list is empty; the debug log then reports sequence 0.
            latestKnown = (VersionEntity) versions.get(versions.size()-1); // latest is the last element
        }
        if(logger.isDebugEnabled()) {
            int sequence = ((latestKnown != null) ? latestKnown.getSequence() : 0);
            logger.debug("LatestKnownVersion " + sequence);
        }
        return latestKnown;
    }

    public String getReferenceFileName() {
        // Prefers the reference version's file name. If it has none, the latest available version
        // of this document is used; failing that, the alternate whose latest available version has
        // the highest sort timestamp.
        VersionEntity version = getReferenceVersion();
        String referenceFileName = (version != null) ? version.getReferenceFileName() : null;
        if (referenceFileName==null) {
            VersionEntity la = getLatestAvailableVersion();
            if (la==null) {
                List alts = getAlternates();
                for (Iterator iterator = alts.iterator(); iterator.hasNext();) {
                    DocumentEntity alternate = (DocumentEntity) iterator.next();
                    VersionEntity alternateLa = alternate.getLatestAvailableVersion();
                    // Example: alternates with latest available timestamps 10 and 30 give the file
                    // name of the version at 30; ties keep the one found first.
                    if (alternateLa != null && (la==null || la.getSortTimestamp() < alternateLa.getSortTimestamp())) {
                        la = alternateLa;
                    }
                }
                if (la!=null) {
                    referenceFileName = la.getReferenceFileName();
                }
            } else {
                referenceFileName = la.getReferenceFileName();
            }
        }
        return referenceFileName;
    }

    public VersionEntity getReferenceVersion() {
        // Falls back to the most recently sorted latest seen version among the alternates only
        // when this document has none; the result can still be null.
        VersionEntity referenceVersion = getLatestSeenVersion();
        if(referenceVersion == null) {
            List alts = getAlternates();
            for (Iterator iterator = alts.iterator(); iterator.hasNext();) {
                DocumentEntity alternate = (DocumentEntity) iterator.next();
                VersionEntity ls = alternate.getLatestSeenVersion();
                if(ls != null &&
                        (referenceVersion == null || referenceVersion.getSortTimestamp() < ls.getSortTimestamp())) {
                    referenceVersion = ls;
                }
            }
        }
        return referenceVersion; // can be null
    }
    
	public VersionEntity getLatestSeenVersion() {
        List prefVersions = getPreferred();
        if (prefVersions != null && prefVersions.size() > 0) {
            // Walks the preferred list backwards from its end, so the first seen version found is
            // the newest seen one.
            ListIterator iter = prefVersions.listIterator(prefVersions.size());
            while (iter.hasPrevious()) {
                VersionEntity versionEntity = (VersionEntity) iter.previous();
                if (versionEntity.hasBeenSeen()) { 
                    if(logger.isDebugEnabled()) {
                        logger.debug("LatestSeenVersion " + versionEntity.getSequence());
                    }
                    return versionEntity;
                }
            }
        }
        if(logger.isDebugEnabled()) {
            logger.debug("There is no LatestSeenVersion");
        }
        return null; 
    }

    /**
     * Returns the latest preferred version that is available, or null if there is none.
     */
    public VersionEntity getLatestAvailableVersion() {
        List prefVersions = getPreferred();
        if (prefVersions != null && prefVersions.size() > 0) {
            // Same backward scan as getLatestSeenVersion, testing availability.
            ListIterator iter = prefVersions.listIterator(prefVersions.size());
            while (iter.hasPrevious()) {
                VersionEntity versionEntity = (VersionEntity) iter.previous();
                if(versionEntity.isAvailable()) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("LatestAvailableVersion " + versionEntity.getSequence());
                    }
                    return versionEntity;
                }
            }
        }
        if(logger.isDebugEnabled()) {
            logger.debug("There is no LatestAvailableVersion");
        }
        return null;
    }

    public VersionEntity getLatestReachableVersion() {
        List prefVersions = getPreferred();
        if (prefVersions != null && prefVersions.size() > 0) {
            // Same backward scan, testing reachability; the alternate listings and the
            // acknowledgement checks rely on this lookup.
            ListIterator iter = prefVersions.listIterator(prefVersions.size());
            while (iter.hasPrevious()) {
                VersionEntity versionEntity = (VersionEntity) iter.previous();
                if(versionEntity.isReachable()) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("LatestAvailableVersion " + versionEntity.getSequence());
                    }
                    return versionEntity;
                }
            }
        }
        if(logger.isDebugEnabled()) {
            logger.debug("There is no LatestAvailableVersion");
        }
        return null;
    }
    
    /**
     * Returns the latest preferred version that is visible.
     * 
     * @return The latest visible version, or null if there is none.
     */
    public VersionEntity getLatestVisibleVersion() {
        List prefVersions = getPreferred();
        if (prefVersions != null && prefVersions.size() > 0) {
            // Same backward scan, testing visibility.
            ListIterator iter = prefVersions.listIterator(prefVersions.size());
            while (iter.hasPrevious()) {
                VersionEntity versionEntity = (VersionEntity) iter.previous();
                if(versionEntity.isVisible()) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("LatestVisibleVersion " + versionEntity.getSequence());
                    }
                    return versionEntity;
                }
            }
        }
        if(logger.isDebugEnabled()) {
            logger.debug("There is no LatestVisibleVersion");
        }
        return null;
    }
    
    public VersionEntity getLatestKnownMasterVersion() {
    	DocumentEntity master = getMaster();
    	// The null check runs only when assertions are enabled; otherwise a null master fails with
    	// a NullPointerException on the next line.
    	assert master != null;
    	return master.getLatestKnownVersion();
    }

    public VersionEntity getLatestAvailableMasterVersion() {
        if (isMaster()) {
            // The master's latest reachable version is returned, from this document when it is the
            // master and otherwise from the fetched master.
            return getLatestReachableVersion();
        } else {
            return getMaster().getLatestReachableVersion();
        }
    }
    
    public Identifier getIdOrNull(Entity entity) {
    	if (entity != null) {
    		return entity.getId(); 
    	} else {
    		return null;
    	}
    }

    public VersionEntity getExpectedLatestKnownVersion() {
        // Climbs from the latest known version to its nearest acknowledged ancestor;
        // isVersionExpectedLatestKnown compares against this result.
        return getLatestAcknowledgedAncestor(getLatestKnownVersion());
    }

    public boolean isLatestAvailableVersionAcknowledged() {
        VersionEntity latestAvailable = getLatestReachableVersion();
        // False when no preferred version is reachable, so listings that filter on unacknowledged
        // versions include such documents.
        if (latestAvailable != null) {
            return latestAvailable.isAcknowledgedAvailable();
        } else {
            return false;
        }
    }
    
    public boolean isLatestAvailableMasterVersionAcknowledged() {
        if (isMaster()) {
            return isLatestAvailableVersionAcknowledged();
        } else {
            return getMaster().isLatestAvailableVersionAcknowledged();
        }
    }
    
    public boolean isLatestKnownVersionAcknowledged() {
        VersionEntity latestKnown = getLatestKnownVersion();
        if (latestKnown != null) {
            return latestKnown.isAcknowledged();
        } else {
            return false;
        }
    }
    
    public boolean isLatestKnownVersionReachable() {
        VersionEntity latestKnown = getLatestKnownVersion();
        if (latestKnown != null) {
            return latestKnown.isReachable();
        } else {
            return false;
        }
    }
    
    public boolean isLatestKnownMasterVersionAvailable() {
        if (isMaster()) {
            return isLatestKnownVersionReachable();
        } else {
            return getMaster().isLatestKnownVersionReachable();
        }
    }
    
    public boolean isVersionLatestKnown(VersionEntity version) {
        Verify.argument(version != null);
        return version.equals(getLatestKnownVersion());
    }

    public boolean isVersionLatestAvailable(VersionEntity version) {
        Verify.argument(version != null);
        return version.equals(getLatestReachableVersion());
    }
    
    public boolean isVersionLatestKnownMaster(VersionEntity version) {
    	DocumentEntity master = getMaster();
    	assert master != null;
        return master.isVersionLatestKnown(version);
    }

    public boolean isVersionLatestAvailableMaster(VersionEntity version) {
    	DocumentEntity master = getMaster();
    	assert master != null;
        return master.isVersionLatestAvailable(version);
    }

    public boolean isVersionExpectedLatestKnown(VersionEntity version) {
        // ObjectUtils.equals lets both sides be null, so a null version matches when there is no
        // expected latest known version.
        return ObjectUtils.equals(version, getExpectedLatestKnownVersion());
    }

    public void acknowledgeVersion(Identifier VersionId) {
    }
    
    public RootNode getRatificationVersionHistory() {
        try {
            // The history is rebuilt on every call. When building fails, the document and its OS
            // file paths or email details are logged before the same exception is rethrown.
            return new RatificationVersionHistoryBuilder(this).getRootNode();
        } catch (RuntimeException e) {
            logger.error("Failed building node tree for document " + getName() + " " + getId());
            List files = getFiles();
            for (Iterator iterator = files.iterator(); iterator.hasNext();) {
                FileEntity fileEntity = (FileEntity) iterator.next();
                if (fileEntity instanceof OsFileEntity) {
                    logger.error("Document has file " + ((OsFileEntity)fileEntity).getFile().getAbsolutePath());
                } else if (fileEntity instanceof EmailEntity) {
                	EmailEntity email = (EmailEntity)fileEntity;
                    logger.error("Document has email " + email.getFolderNamePath() + " " + email.getSubjectValue() + " " + email.getAttachmentFileName());
                }
            }
            throw e;
        }
    }

    public RootNode getRatificationVersionHistory(FileEntity file) {
        return new RatificationVersionHistoryBuilder(this).getRootNode(file);
    }

    public RootNode getGraphLayoutVersionHistory() {
        return new GraphLayoutVersionHistoryBuilder(this).getRootNode();
    }

    public RootNode getMasterGraphLayoutVersionHistory(boolean upToDate) {
        // Building from the master requires the master to be a DocumentEntityImpl; any other
        // implementation fails the cast.
        return new GraphLayoutVersionHistoryBuilder((DocumentEntityImpl)getMaster()).getRootNode();
    }

    public RootNode getMasterGraphLayoutVersionHistory() {
        return new GraphLayoutVersionHistoryBuilder((DocumentEntityImpl)getMaster()).getRootNode();
    }

	public boolean hasLastestKnownVersion() {
		// True only when the newest reachable preferred version is also the newest preferred
		// version. Example: preferred sequences 2 and 3 with only 2 reachable give false.
		VersionEntity version = getLatestReachableVersion();
		if (version == null) {
			return false;
		}
		return isVersionLatestKnown(version);
	}

	public boolean hasLatestKnownMasterVersion() {
		DocumentEntity master = getMaster();
		// Unlike the asserting master helpers above, these two answer false when no master is
		// found.
		if (master == null) {
			return false;
		}
		return master.hasLastestKnownVersion();
	}

	public boolean hasLatestAvailableMasterVersion() {
		DocumentEntity master = getMaster();
		if (master == null) {
			return false;
		}
		return master.hasLatestAvailableVersion();
	}

    public boolean isSameExtendedFamily(DocumentEntity document) {
        // Two documents are in the same family when their fetched masters are equal.
        return getMaster().equals(document.getMaster());
    }

    public boolean hasLatestAvailableVersion() {
        // True when some preferred version is available, using the same backward scan as
        // getLatestAvailableVersion.
        return getLatestAvailableVersion() != null;
    }


    protected void clearRelatedEntities() {
        // Every cache is emptied, the preferred root excepted, so the next getter reloads from the
        // repositories before the superclass clears its own state.
        preferredVersions = null;
        osFiles = null;
        emails = null;
        alternates = null;
        alternatesDone = null;
        alternatesTodo = null;
        unacknowledgeAlternatesTodo = null;
        relatedVersions = null;
        master = null;
        versions = null;
        contributorRelatedVersions = null;
        derivedRelatedVersions = null;
        super.clearRelatedEntities();
    }
   
    /**
     * Preferred versions, oldest first and newest last, loaded once by getPreferred.
     */
    private List preferredVersions;
    
    /*
     * The preferred root of the version graph.
     */
    VersionEntity preferredRoot = null;
    
    private DocumentEntity master; // cached master document
    private List osFiles; // All OsFileEntities related to this Document
    private List emails; // All EmailEntities related to this Document
    private List alternates;    // Alternates in the family of this document
    private List alternatesDone; // Alternates with status ALTERNATE_DONE
    private List alternatesTodo; // Alternates with status ALTERNATE_TODO
    private List unacknowledgeAlternatesTodo; // Unacknowledged alternates TODO.
    /**
     * Relations found by document, cached by getRelatedVersions.
     */
    private List relatedVersions;
    /**
     * All versions of this document, cached by getVersions.
     */
    private List versions;
    /**
     * Relations with this document as the derived side, cached by getContributorRelatedVersions.
     */
    private List contributorRelatedVersions;
    /**
     * Relations with this document as the contributor side, cached by getDerivedRelatedVersions.
     */
    private List derivedRelatedVersions;

}
