/*
 * Builds file activity entities, each wrapping a FileActivityDTO made by a DTO factory that is
 * fetched once and then cached. The three named creators differ only in the category constant they
 * put into the DTO. They and create() return non-persistent entities, while create(dto,
 * persistent) wraps an existing DTO with the caller's flag. The class-returning methods report the
 * DTO factory, entity, repository and registration key types to the base factory.
 */
package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.FileActivityEntity;
import com.jalteza.domain.document.FileActivityEntityFactory;
import com.jalteza.domain.document.FileActivityEntityRepository;
import com.jalteza.domain.document.dto.FileActivityDTOFactory;
import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityFactoryImpl;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;

import org.apache.log4j.Logger;

public class FileActivityEntityFactoryImpl extends EntityFactoryImpl implements FileActivityEntityFactory {

	private static final Logger logger = Logger.getLogger(FileActivityEntityFactoryImpl.class);
	/**
	 * Filled on first use by getFileActivityDTOFactory; read it through that method, never
	 * directly.
	 */
	private FileActivityDTOFactory dtoFactory;
	
	public FileActivityEntityFactoryImpl(EntityContext context) {
		super(context);
	}
	
	public Entity create() {
		// Starts from a DTO built by the no-argument DTO factory create and marks the entity as
		// not yet persistent.
		return new FileActivityEntityImpl(getContext(), getFileActivityDTOFactory().create(), false);
	}

	/**
	 * Wraps the given DTO as is, so the caller decides whether it is already stored.
	 */
	public Entity create(DataTransferObject dto, boolean persistent) {
		return new FileActivityEntityImpl(getContext(), dto, persistent);
	}

	public Class getDTOFactoryClass() {
		return FileActivityDTOFactory.class;
	}

	public Class getEntityClass() {
		return FileActivityEntity.class;
	}

	public Class getRepositoryClass() {
		return FileActivityEntityRepository.class;
	}

	/**
	 * Registered under the factory interface, not this implementation class.
	 */
	public Class getRegistrationKey() {
		return FileActivityEntityFactory.class;
	}

	// category 0: queued, unratified
	public FileActivityEntity createQueuedUnratified(Identifier identityId, Identifier machineId, Identifier documentId,
			Identifier versionId, int versionSequence, int activityType,
			long activityTimestamp) {
		// The QUEUED_UNRATIFIED passed sixth is the category. Every entity made here starts
		// non-persistent.
		return new FileActivityEntityImpl(getContext(), 
			getFileActivityDTOFactory().create(identityId, machineId, documentId, versionId, versionSequence, FileActivityEntity.QUEUED_UNRATIFIED, activityType, activityTimestamp), false);
	}

	// category 1: queued, ratified
	public FileActivityEntity createQueuedRatified(Identifier identityId, Identifier machineId, Identifier documentId,
			Identifier versionId, int versionSequence, int activityType,
			long activityTimestamp) {
		// Same argument order as above, with QUEUED_RATIFIED.
		return new FileActivityEntityImpl(getContext(), 
				getFileActivityDTOFactory().create(identityId, machineId, documentId, versionId, versionSequence, FileActivityEntity.QUEUED_RATIFIED, activityType, activityTimestamp), false);	
	}	

	// category 2: server
	public FileActivityEntity createServer(Identifier identityId, Identifier machineId, Identifier documentId,
			Identifier versionId, int versionSequence, int activityType,
			long activityTimestamp) {
		// Same argument order as the two creators above, with SERVER as the category.
		return new FileActivityEntityImpl(getContext(), 
				getFileActivityDTOFactory().create(identityId, machineId, documentId, versionId, versionSequence, FileActivityEntity.SERVER, activityType, activityTimestamp), false);		
	}

	/**
	 * Casts the base class's DTO factory on the first call and keeps it. Every create method goes
	 * through here, so that cast must succeed for any of them to work.
	 */
	private FileActivityDTOFactory getFileActivityDTOFactory() {
		if (dtoFactory == null) {
			dtoFactory = (FileActivityDTOFactory)getDTOFactory();
		}
		return dtoFactory;
	}

}
