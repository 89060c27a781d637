/*
 * Wraps a FileActivityDTO as a sequenceable entity: each value getter reads the current DTO and
 * each setter writes through the modified DTO from the base class. Related document, machine,
 * version and identity entities are looked up on demand through repositories that are fetched from
 * the entity context by interface class, using the ids held in the DTO. Only the generation number
 * and activity type setters check their input. The category helpers map onto the three category
 * constants.
 */
package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentEntityRepository;
import com.jalteza.domain.document.FileActivityEntity;
import com.jalteza.domain.document.FileActivityEntityRepository;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionEntityRepository;
import com.jalteza.domain.document.dto.FileActivityDTO;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.SequenceableEntityImpl;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.domain.identity.MachineEntityRepository;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

 public class FileActivityEntityImpl extends SequenceableEntityImpl implements FileActivityEntity {

	/**
	 * The persistent flag is passed through unchanged; the factory passes false for entities it
	 * builds itself.
	 */
	public FileActivityEntityImpl(EntityContext entityContext, DataTransferObject dto, boolean persistent) {
		super(entityContext, dto, persistent);		
	}
	
	/**
	 * The related repositories are resolved on each call rather than cached, so each lookup below
	 * asks the context again.
	 */
	protected DocumentEntityRepository getDocumentRepository() {
		return (DocumentEntityRepository)getRelatedRepository(DocumentEntityRepository.class);
	}
	
	protected MachineEntityRepository getMachineRepository() {
		return (MachineEntityRepository)getRelatedRepository(MachineEntityRepository.class);
	}
	
	protected VersionEntityRepository getVersionRepository() {
		return (VersionEntityRepository)getRelatedRepository(VersionEntityRepository.class);
	}
	
	protected IdentityEntityRepository getIdentityRepository() {
		return (IdentityEntityRepository)getRelatedRepository(IdentityEntityRepository.class);
	}

	public Class getRepositoryClass() {
		return FileActivityEntityRepository.class;
	}

	/**
	 * A missing id returns null without touching the repository; otherwise the result is whatever
	 * the document repository's find returns for that id.
	 */
	public DocumentEntity getDocument() {
		if (getDocumentId() == null) {
			return null;
		}
		return getDocumentRepository().find(getDocumentId());
	}

	/**
	 * Same pattern as getDocument, keyed on the machine id.
	 */
	public MachineEntity getMachine() {
		if (getMachineId() == null) {
			return null;
		}
		return getMachineRepository().find(getMachineId());
	}

	/**
	 * Same pattern, keyed on the version id.
	 */
	public VersionEntity getVersion() {
		if (getVersionId() == null) {
			return null;
		}
		return getVersionRepository().find(getVersionId());
	}

	/**
	 * Same pattern, keyed on the identity id.
	 */
	public IdentityEntity getIdentity() {
		if (getIdentityId() == null) {
			return null;
		}
		return getIdentityRepository().find(getIdentityId());
	}

	public Identifier getDocumentId() {
		return getFileActivityDTO().getDocumentId();
	}

	/**
	 * Setters write through getModifiedDTO while getters read getDTO; new accessors should keep
	 * that split.
	 */
	public void setDocumentId(Identifier documentId) {
		getModifiedFileActivityDTO().setDocumentId(documentId);
	}

	public Identifier getMachineId() {
		return getFileActivityDTO().getMachineId();
	}

	public void setMachineId(Identifier identifier) {
		getModifiedFileActivityDTO().setMachineId(identifier);
	}

	public Identifier getVersionId() {
		return getFileActivityDTO().getVersionId();
	}

	public void setVersionId(Identifier versionId) {
		getModifiedFileActivityDTO().setVersionId(versionId);
	}

	public Identifier getIdentityId() {
		return getFileActivityDTO().getIdentityId();
	}

	public void setIdentityId(Identifier identityId) {
		getModifiedFileActivityDTO().setIdentityId(identityId);
	}

	public int getCategory() {
		return getFileActivityDTO().getCategory();
	}

	/**
	 * Takes any int with no range check, unlike setActivityType. The named category setters below
	 * keep the value within the three constants.
	 */
	public void setCategory(int category) {
		getModifiedFileActivityDTO().setCategory(category);
	}

	public int getGenerationNumber() {
		return getFileActivityDTO().getGenerationNumber();
	}

	public void setGenerationNumber(int generationNumber) {
		// The generation must be positive and may not go down. For example, with a current
		// generation of 3, setting 3 or 4 passes, while setting 2 or 0 fails the argument check.
		Verify.argument(generationNumber > 0 && generationNumber >= getGenerationNumber(), "Setting generation from " + getGenerationNumber() + " to " + generationNumber);
		getModifiedFileActivityDTO().setGenerationNumber(generationNumber);
	}

	public int getActivityType() {
		return getFileActivityDTO().getActivityType();
	}

	// activity types: 1 = opened, 2 = saved, 3 = dirtied
	public void setActivityType(int activityType) {
		// Any value other than the three activity constants is rejected before the DTO is touched.
		Verify.argument((activityType == FILE_OPENED || activityType == FILE_SAVED
				|| activityType == FILE_DIRTIED), "Unknown File Activity Type" + activityType);
		getModifiedFileActivityDTO().setActivityType(activityType);
	}

	public long getActivityTimestamp() {
		return getFileActivityDTO().getActivityTimestamp();
	}

	public void setActivityTimestamp(long activityTimestamp) {
		getModifiedFileActivityDTO().setActivityTimestamp(activityTimestamp);
	}

	public int getVersionSequence() {
		return getFileActivityDTO().getVersionSequence();
	}

	public void setVersionSequence(int versionSequence) {
		getModifiedFileActivityDTO().setVersionSequence(versionSequence);
	}

	public long getAsOfTimestamp() {
		return getFileActivityDTO().getAsOfTimestamp();
	}
	
	public void setAsOfTimestamp(long asOfTimestamp) {
		getModifiedFileActivityDTO().setAsOfTimestamp(asOfTimestamp);
	}

	public boolean isActivityTypeOpened() {
		return getActivityType() == FILE_OPENED;
	}

	public boolean isActivityTypeSaved() {
		return getActivityType() == FILE_SAVED;
	}

	public boolean isActivityTypeDirtied() {
		return getActivityType() == FILE_DIRTIED;
	}

	// categories: 0 = queued unratified, 1 = queued ratified, 2 = server
	public boolean isCategoryQueuedUnratified() {
		return getCategory() == QUEUED_UNRATIFIED;
	}

	public boolean isCategoryQueuedRatified() {
		return getCategory() == QUEUED_RATIFIED;
	}

	public boolean isCategoryServer() {
		return getCategory() == SERVER;
	}

	public void setCategoryQueuedUnratified() {
		setCategory(QUEUED_UNRATIFIED);		
	}

	public void setCategoryQueuedRatified() {
		setCategory(QUEUED_RATIFIED);		
	}

	public void setCategoryServer() {
		setCategory(SERVER);		
	}

	/**
	 * The cast assumes the base class holds a FileActivityDTO, as the factory always supplies.
	 */
	private FileActivityDTO getModifiedFileActivityDTO() {
		return (FileActivityDTO)getModifiedDTO();
	}

	private FileActivityDTO getFileActivityDTO() {
		return (FileActivityDTO)getDTO();
	}
	
}
