/*
 * Queries file activity entities by combinations of document, machine, version, category and
 * activity type. Each query is built as an EntityQuery whose filter terms are pushed and ANDed
 * before executeImmediate returns the matching entities. Lookups meant to yield a single entity
 * either settle duplicates, keeping the highest sequence number and registering the rest for
 * delete, or fail a state check when more than one matches. The entity created, changed and
 * deleted hooks are overridden to do nothing, while a repository-modified notification dispatches
 * a FileActivityRepositoryModifiedEvent at once.
 */
package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.FileActivityEntity;
import com.jalteza.domain.document.FileActivityEntityFactory;
import com.jalteza.domain.document.FileActivityEntityRepository;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.dto.FileActivityDTO;
import com.jalteza.domain.document.dto.FileActivityDTORepository;
import com.jalteza.domain.document.event.FileActivityRepositoryModifiedEvent;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityRepositoryImpl;
import com.jalteza.domain.entity.query.EntityQuery;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.work.Workable;
import com.jalteza.util.ArrayUtils;
import com.jalteza.util.CompositeException;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class FileActivityEntityRepositoryImpl extends EntityRepositoryImpl implements FileActivityEntityRepository {

	private static final Logger logger = Logger.getLogger(FileActivityEntityRepositoryImpl.class);
	/**
	 * Kept here because every query and the modified event are built with this context.
	 */
	private final EntityContext context;

	
	public FileActivityEntityRepositoryImpl(EntityContext context) {
		super(context);
		this.context = context;
	}

	@Override
	public Class getDTORepositoryClass() {
		return FileActivityDTORepository.class;
	}

	@Override
	public Class getFactoryClass() {
		return FileActivityEntityFactory.class;
	}

	@Override
	public FileActivityEntity find(Identifier id) {
		// A null id fails the argument check instead of reaching findById.
		Verify.argumentNotNull(id, "id");
		return (FileActivityEntity)findById(id);
	}

	@Override
	public List find(Identifier documentId, Identifier machineId) {
		return findByDocMachine(documentId, machineId);
	}

	private List findByDocMachine(Identifier documentId, Identifier machineId) {
		Verify.argumentNotNull(documentId, "document");
		Verify.argumentNotNull(machineId, "machineId");
		// Each pushFilterTerm is followed by andFilterTerms, which joins the new term to the
		// earlier ones, so the result must match both document and machine.
		Query query = new EntityQuery(context, FileActivityDTO.DOCUMENT_ID, "=", documentId);
		query.pushFilterTerm(FileActivityDTO.MACHINE_ID, "=", machineId);
		query.andFilterTerms();
		return query.executeImmediate();
	}
	
	// category 1: queued, ratified
	@Override
	public List findQueuedRatified(Identifier machineId) {
		return findByMachineCategory(machineId, FileActivityEntity.QUEUED_RATIFIED);
	}

	private List findByMachineCategory(Identifier machineId, int category) {
		Verify.argumentNotNull(machineId, "machine");
		Query query = new EntityQuery(context, FileActivityDTO.MACHINE_ID, "=", machineId);
		query.pushFilterTerm(FileActivityDTO.CATEGORY, "=", category);
		query.andFilterTerms();
		return query.executeImmediate();
	}

	@Override
	public FileActivityEntity findQueuedRatified(Identifier documentId, Identifier machineId) {
		return find(documentId, machineId, FileActivityEntity.QUEUED_RATIFIED);
	}

	/**
	 * Returns null for no match and the only entity for one match. For several matches it logs an
	 * error, keeps the one with the highest sequence number and registers every other for delete.
	 */
	private FileActivityEntity find(Identifier documentId, Identifier machineId, int category) {
		List results = findByDocMachineCategory(documentId, machineId, category);
		FileActivityEntity returnedFileActivity = null;
		int count = results.size();
		if (count > 1) {
			logger.error("Too many " + category + " for document " + documentId + " machine "+ machineId);
			// The first result is the starting candidate for the maximum scan below.
			returnedFileActivity = (FileActivityEntity)ArrayUtils.getFirst(results);			
			//get the file activity with the max sequence number
			for (Iterator iter = results.iterator(); iter.hasNext();) {
				FileActivityEntity fileActivity = (FileActivityEntity)iter.next();
				// The comparison is strict, so on a tie the earlier entity in the list wins. For
				// example, sequences 4, 9, 9 keep the first 9.
				if (fileActivity.getSequenceNumber() > returnedFileActivity.getSequenceNumber())
				{
					returnedFileActivity = fileActivity;
				}
			}
			//Return the file activity with the highest sequence number			
			assert returnedFileActivity != null;
			//delete the rest file activities
			for (Iterator iter = results.iterator(); iter.hasNext();) {
				FileActivityEntity fileActivity = (FileActivityEntity)iter.next();
				// Removal is only registered here, not carried out; the losing entities stay in
				// the store until that delete is processed elsewhere.
				if (!returnedFileActivity.equals(fileActivity))
				{
					fileActivity.registerForDelete();
				}
			}
		} else if (count == 1) {
			returnedFileActivity = (FileActivityEntity)ArrayUtils.getFirst(results);
		}
		return returnedFileActivity;
	}
	
	// only "opened" (activity type 1) activities are matched
	private List findByDocMachineCategory(Identifier documentId, Identifier machineId, int category) {
		Verify.argumentNotNull(documentId, "documentId");
		Verify.argumentNotNull(machineId, "machineId");
		Query query = new EntityQuery(context, FileActivityDTO.DOCUMENT_ID, "=", documentId);
		query.pushFilterTerm(FileActivityDTO.MACHINE_ID, "=", machineId);
		query.andFilterTerms();
		query.pushFilterTerm(FileActivityDTO.CATEGORY, "=",category);
		query.andFilterTerms();
		query.pushFilterTerm(FileActivityDTO.ACTIVITY_TYPE, "=", FileActivityEntity.FILE_OPENED);
		query.andFilterTerms();
		return query.executeImmediate();
	}
	
	// category 0: queued, unratified
	@Override
	public List findQueuedUnRatified(Identifier machineId) {
		return findByMachineCategory(machineId, FileActivityEntity.QUEUED_UNRATIFIED);
	}

	@Override
	public FileActivityEntity findQueuedUnratified(VersionEntity version, Identifier machineId) {
		Verify.argumentNotNull(version, "version");
		Verify.argumentNotNull(machineId, "machine");
		// Unlike findByDocMachineCategory, this query does not filter on activity type.
		Query query = new EntityQuery(context, FileActivityDTO.CATEGORY, "=", FileActivityEntity.QUEUED_UNRATIFIED);
		query.pushFilterTerm(FileActivityDTO.MACHINE_ID, "=", machineId);
		query.andFilterTerms();
		query.pushFilterTerm(FileActivityDTO.VERSION_ID, "=", version.getId());
		query.andFilterTerms();
		List results = query.executeImmediate();
		int count = results.size();
		// More than one match for this category, machine and version fails the state check instead
		// of being settled like in find.
		Verify.state(count <= 1, "Multiple FileActivitiesEntities returned for primary key query."); 
		if (count == 1) {
			return (FileActivityEntity)ArrayUtils.getFirst(results);
		}
		return null;
	}

	@Override
	public List findQueuedUnratified(Identifier documentId, Identifier machineId) {
		return findByDocMachineCategory(documentId, machineId, FileActivityEntity.QUEUED_UNRATIFIED);
	}

	// category 2: server
	@Override
	public FileActivityEntity findServer(Identifier documentId, Identifier machineId) {
		return find(documentId, machineId, FileActivityEntity.SERVER);
	}

	@Override
	public List getDeltaFileActivity(Identifier documentId, int generationNumber) {
		List deltas = new ArrayList();
		// Loads every server activity for the document and filters it in memory.
		List fileActivities = findServer(documentId);
		for (Iterator iter = fileActivities.iterator(); iter.hasNext();) {
			FileActivityEntity fileActivityEntity = (FileActivityEntity)iter.next();
			// The comparison is strict. For example, server generations 3, 5 and 7 with
			// generationNumber 5 give just the activity at 7.
			if (fileActivityEntity.getGenerationNumber() > generationNumber) {
				deltas.add(fileActivityEntity);
			}
		}
		return deltas;
	}

	@Override
	public List findServer(Identifier documentId) {
		Verify.argumentNotNull(documentId, "document");
		Query query = new EntityQuery(context, FileActivityDTO.DOCUMENT_ID, "=", documentId);
		query.pushFilterTerm(FileActivityDTO.CATEGORY, "=", FileActivityEntity.SERVER);
		query.andFilterTerms();
		return query.executeImmediate();
	}

	@Override
	public Class getRegistrationKey() {
		return FileActivityEntityRepository.class;
	}

	/**
	 * This hook and the two below do nothing, so no created, changed or deleted event is raised
	 * from these overrides.
	 */
	protected void fireEntityChangedEvent(Workable workable) {
		return;
	}

	protected void fireEntityCreatedEvent(Workable workable) {
		return;
	}

	protected void fireEntityDeletedEvent(Workable workable) {
		return;
	}

	protected void fireRepositoryModifiedEvent(Workable workable) throws CompositeException {
		Verify.argumentNotNull(workable, "workable");
		// Anything other than a FileActivityEntity fails the argument check before the event is
		// built.
		Verify.argument((workable instanceof FileActivityEntity), "workable must be an instance of FileActivityEntity");
		FileActivityEntity fileActivity = (FileActivityEntity)workable;
		// Dispatched immediately, so listeners run before this method returns; a failure reaches
		// the caller as a CompositeException.
		new FileActivityRepositoryModifiedEvent(context, fileActivity).dispatchImmediately();
	}
	
}
