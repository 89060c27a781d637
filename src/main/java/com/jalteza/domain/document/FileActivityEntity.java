/*
 * Declares a recorded file activity that ties together a document, machine, version and identity,
 * each available as an entity and as a settable Identifier. Two int codes describe it: an activity
 * type (opened, saved, dirtied) and a category (queued unratified, queued ratified, server). Each
 * code has boolean tests, and the category also has its own setters.
 */
package com.jalteza.domain.document;

import com.jalteza.domain.entity.SequenceableEntity;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.infrastructure.identifier.Identifier;

public interface FileActivityEntity extends SequenceableEntity {
	
	/**
	 * Activity type codes start at 1 while the category codes below start at 0, so the two sets
	 * share the values 1 and 2; for example FILE_OPENED and QUEUED_RATIFIED are both 1, and a bare
	 * int does not say which set it belongs to.
	 */
	public static final int FILE_OPENED = 1 ;
	
	public static final int FILE_SAVED = 2 ;
	
	public static final int FILE_DIRTIED = 3 ;
	
	
	public static final int QUEUED_UNRATIFIED = 0 ;
	
	public static final int QUEUED_RATIFIED = 1 ;
	
	public static final int SERVER = 2 ;

	
	public DocumentEntity getDocument() ;
	
	public MachineEntity getMachine() ;
	
	public VersionEntity getVersion() ;
	
	public IdentityEntity getIdentity() ;

	
	public Identifier getDocumentId() ;

	public void setDocumentId(Identifier documentId) ;
	
	public Identifier getMachineId() ;

	public void setMachineId(Identifier machineId) ;
	
	public Identifier getVersionId() ;

	public void setVersionId(Identifier versionId) ;
	
	public Identifier getIdentityId() ;

	public void setIdentityId(Identifier identityId) ;
	
	public int getCategory() ;

	public void setCategory(int category) ;
	
	/**
	 * The same int type as the generation numbers taken by DocumentEntity.getVersions and
	 * FileActivityEntityRepository.getDeltaFileActivity.
	 */
	public int getGenerationNumber() ;

	public void setGenerationNumber(int generationNumber) ;
	
	public int getActivityType() ;

	public void setActivityType(int activityType) ;
	
	public long getActivityTimestamp() ;

	public void setActivityTimestamp(long activityTimestamp) ;
	
	public int getVersionSequence() ;

	public void setVersionSequence(int versionSequence) ;
	
	public long getAsOfTimestamp() ;

	public void setAsOfTimestamp(long asOfTimestamp) ;
	
	public boolean isActivityTypeOpened() ;

	public boolean isActivityTypeSaved() ;
	
	public boolean isActivityTypeDirtied() ;

	public boolean isCategoryQueuedUnratified() ;
	
	public boolean isCategoryQueuedRatified() ;

	public boolean isCategoryServer() ;
	
	public void setCategoryQueuedUnratified() ;
	
	public void setCategoryQueuedRatified() ;

	public void setCategoryServer() ;
	
	
	
}
