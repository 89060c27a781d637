/*
 * Declares lookups of file activities by id, by document and machine, and by category; some
 * overloads return one entity and others a raw List. findQueuedUnRatified takes only a machine id
 * and is spelled differently from findQueuedUnratified, its per-version and per-document
 * counterparts.
 */
package com.jalteza.domain.document;

import com.jalteza.domain.entity.EntityRepository;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.List;

public interface FileActivityEntityRepository extends EntityRepository {

	public FileActivityEntity find(Identifier activityId);

	public List find(Identifier documentId, Identifier machineId);

	public List findQueuedRatified(Identifier machineId);
	
	public FileActivityEntity findQueuedRatified(Identifier documentId, Identifier machineId);

	public List findQueuedUnRatified(Identifier machineId);

	public FileActivityEntity findQueuedUnratified(VersionEntity version, Identifier machineId);
	
	public List findQueuedUnratified(Identifier documentId, Identifier machineId);
	
	public List findServer(Identifier documentId);
	
	public FileActivityEntity findServer(Identifier documentId, Identifier machineId);
	
	/**
	 * Takes a document id and a generation number.
	 */
	public List getDeltaFileActivity(Identifier documentId, int generationNumber);


}
