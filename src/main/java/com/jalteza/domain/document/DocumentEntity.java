/*
 * Declares what a document entity offers on top of CategoryEntity: adding files and versions,
 * asking who may edit it through an edit key, reading its version history in several "latest"
 * senses, and linking it to a master document and its alternates. Every list-returning method uses
 * a raw List, so callers cast each element themselves, and only the implementing class fixes the
 * element type. A version can be added as an already built VersionEntity, or from a parent plus
 * id, sequence, name and creator id. In that second form the parent is given either as an entity
 * or as an Identifier.
 */
package com.jalteza.domain.document;

import com.jalteza.domain.document.entity.DocumentFamilyStatus;
import com.jalteza.domain.document.entity.DocumentOrigin;
import com.jalteza.domain.document.entity.EditKeyStatus;
import com.jalteza.domain.entity.CategoryEntity;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.List;

/**
 * Identity questions accept either an Identifier or an IdentityEntity, as the paired canEdit and
 * hasEditKey overloads show; the interface itself sets no rule that ties the two forms together.
 */
public interface DocumentEntity extends CategoryEntity  {
	
	public void addFile(FileEntity newFile) ;
	
	public void addVersion(VersionEntity version) ;
	
	/**
	 * Returns the VersionEntity built from the given parts, unlike addVersion(VersionEntity),
	 * which returns nothing; the caller supplies versionSequence, so this signature does not
	 * derive it.
	 */
	public VersionEntity addVersion(VersionEntity parentVersion, Identifier versionId, int versionSequence
			, String name, Identifier createdByIdentityId) ;
	
	public VersionEntity addVersion(Identifier parentVersionId, Identifier versionId, int versionSequence
			, String name, Identifier createdByIdentityId) ;
	
	public boolean canEdit(Identifier identityId);
	
	public boolean canEdit(IdentityEntity identity);
	
	public boolean canEveryoneEdit() ;
	
	public List getAlternates() ;

	public List getAlternatesDone();

	public List getAlternatesTodo();

	/**
	 * The boolean checks sit beside the list getters, so a caller can test for alternates to do
	 * without fetching a list.
	 */
	public boolean hasAlternatesTodo();
	
	public boolean hasNewAlternateTodo();

	public List getUnexpectedAlternatesTodo();
	
	public List getAuthors() ;
	
	public List getContributorRelatedVersions() ;
	
	public VersionEntity getMasterPredecessor() ;
	
	/**
	 * The "latest" getters that follow separate known, available, reachable, visible and seen
	 * versions, plus master and expected variants, each returning one VersionEntity; the
	 * isVersion... methods test a given version against the same notions.
	 */
	public VersionEntity getLatestAvailableMasterVersion() ;
	
	public VersionEntity getLatestKnownMasterVersion();
	
	public VersionEntity getExpectedLatestAvailableVersion() ;

	public VersionEntity getExpectedLatestKnownVersion();
	
	public VersionEntity getLatestKnownVersion();
	
	public VersionEntity getLatestSeenVersion();
	
	public VersionEntity getReferenceVersion() ;
	
	public VersionEntity getLatestAvailableVersion();
	
	public VersionEntity getLatestReachableVersion() ;
	
	public VersionEntity getLatestVisibleVersion();
	
	public boolean isLatestAvailableVersionAcknowledged();
	
	public boolean isLatestAvailableMasterVersionAcknowledged();
	
	public boolean isLatestKnownVersionAcknowledged();
	
	public boolean isLatestKnownVersionReachable();

	public boolean isLatestKnownMasterVersionAvailable();
	
	public boolean isVersionLatestKnown(VersionEntity version) ;

	public boolean isVersionExpectedLatestKnown(VersionEntity version) ;
	
	public List getLatestAvailableUnacknowledgedAlternatesTodoVersions();

	public boolean hasNewAlternatesTodo();
	
	/**
	 * Takes the version by Identifier, so the caller needs only its id, not the VersionEntity.
	 */
	public void acknowledgeVersion(Identifier versionId) ;
	
	
	
	public boolean hasLastestKnownVersion() ;
	
	public boolean hasLatestKnownMasterVersion();
	
	public boolean hasLatestAvailableMasterVersion();
	
	public boolean hasLatestAvailableVersion();
	
	
	
	/**
	 * Edit key state comes in pairs: a current key and an expected key, each with its own status
	 * lookup for a given identity key, plus an int fingerprint that also has a setter.
	 */
	public Identifier getEditKey() ;
	
	public EditKeyStatus getEditKeyStatus(Identifier identityKey) ;
	
	public Identifier getExpectedEditKey() ;
	
	public EditKeyStatus getExpectedEditKeyStatus(Identifier identityKey) ;
	
	public int getEditKeyFingerprint() ;
	
	
	
	public DocumentOrigin getOriginReason() ;
	
	public void acknowledgeOriginReason();
	
	
	
	public List getFiles() ;
	
	public List getOsFiles() ;
	
	public String getFileExtension() ;
	
	public List getEmails() ;
	
	/**
	 * The activity generation number is a settable int, the same type that getVersions(int) here
	 * and FileActivityEntityRepository.getDeltaFileActivity take.
	 */
	public int getActivityGenerationNumber();

	public void setActivityGenerationNumber(int generationNumber);
	
	public long getLastRatifiedTimestamp() ;
	
	public Identifier getMasterId() ;
	
	public boolean isMasterKnown() ;
	
	public List getRelatedVersions() ;
	
	public VersionEntity getServerRatifiedVersion() ;
	
	public Identifier getServerRatifiedVersionId();
	
	/**
	 * Ratification history comes back as a RootNode, either for the whole document or for one
	 * FileEntity.
	 */
	public RootNode getRatificationVersionHistory() ;
	
	public RootNode getRatificationVersionHistory(FileEntity fileEntity) ;
	
	public VersionEntity getPreferredRootVersion() ;
	
	public DocumentEntity getParentDocument() ;
	
	public VersionEntity getParentVersion() ; 

	public VersionEntity getParentVersion(VersionEntity version);
	
	public List getVersions() ;

	public List getVersions(int generationNumber);
	
	public boolean isAlternate();
	
	public DocumentFamilyStatus getFamilyStatus();
	
	public boolean hasEditKey(Identifier identityId);
	
	public boolean hasEditKey(IdentityEntity identity);
	
	public boolean isMaster();
	
	/**
	 * The edit key changes through two setters named for client and server, each given an identity
	 * id; acknowledgeEditKey takes the same kind of id.
	 */
	public void setEditKeyFromClient(Identifier identityId);
	
	public void setEditKeyFromServer(Identifier identityId);
	
	public void acknowledgeEditKey(Identifier identityId);
	
	public void setEditKeyFingerprint(int fingerprint) ;
	
	public void setLastRatifiedTimestamp(long timestamp) ;

	public void setMasterId(Identifier masterId);
	
	public void setServerRatifiedVersion(VersionEntity version) ;
	
	public void setServerRatifiedVersionId(Identifier versionId);
	
	public RootNode getGraphLayoutVersionHistory() ;

	public RootNode getMasterGraphLayoutVersionHistory();
	
	/**
	 * The boolean overload adds a ratifiedOnly flag, which the no-argument form does not have.
	 */
	public RootNode getMasterGraphLayoutVersionHistory(boolean ratifiedOnly);
	
	public DocumentEntity getMaster() ;
	
	public void setMaster(DocumentEntity document);
	
	public String getName() ;
	
	public String getTitle();
	
	public void setPreferredRootVersion(VersionEntity versionEntity);
	
	public List getDerivedRelatedVersions() ;
	
	public boolean isVersionLatestAvailable(VersionEntity version) ;

	public boolean isVersionLatestKnownMaster(VersionEntity version) ;
	
	public boolean isVersionLatestAvailableMaster(VersionEntity version) ;
	
	public boolean hasUnacknowledgedAlternatesTodo() ;
	
	public boolean isSameExtendedFamily(DocumentEntity testEntity) ;

	public String getReferenceFileName() ;

	public List getSeenVersions();
	
	public boolean isLatestKnownPredecessorLatestSeen();
	
	
	
}
