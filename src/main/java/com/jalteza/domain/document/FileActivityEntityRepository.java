package com.jalteza.domain.document;

import com.jalteza.domain.entity.EntityRepository;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.List;

/**
 * Methods that take one identifier return Lists. Several forms that take two identifiers return a
 * single entity.
 */
public interface FileActivityEntityRepository extends EntityRepository {

	public FileActivityEntity find(Identifier activityId);

	public List find(Identifier identityId, Identifier documentId);

	public List findQueuedRatified(Identifier identityId);
	
	public FileActivityEntity findQueuedRatified(Identifier identityId, Identifier documentId);

	/**
	 * findQueuedUnRatified and findQueuedUnratified differ in letter case and are separate
	 * methods.
	 */
	public List findQueuedUnRatified(Identifier identityId);

	public FileActivityEntity findQueuedUnratified(VersionEntity theVersion, Identifier documentId);
	
	public List findQueuedUnratified(Identifier identityId, Identifier documentId);
	
	public List findServer(Identifier documentId);
	
	public FileActivityEntity findServer(Identifier documentId, Identifier identityId);
	
	/**
	 * Takes a document id and a version sequence number.
	 */
	public List getDeltaFileActivity(Identifier documentId, int versionSequence);


}
