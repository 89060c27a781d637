package com.jalteza.domain.document;

import com.jalteza.domain.entity.EntityFactory;
import com.jalteza.infrastructure.identifier.Identifier;

public interface FileActivityEntityFactory extends EntityFactory {

	/**
	 * The three creators take the same parameters and differ only in category. activityType and
	 * versionSequence are adjacent ints, so a swap compiles.
	 */
	public FileActivityEntity createQueuedUnratified(Identifier documentId, Identifier identityId,
			Identifier machineId, Identifier versionId, int activityType, int versionSequence,
			long activityTimestamp);

	public FileActivityEntity createQueuedRatified(Identifier documentId, Identifier identityId, Identifier machineId,
			Identifier versionId, int activityType, int versionSequence, long activityTimestamp);
	
	public FileActivityEntity createServer(Identifier documentId, Identifier identityId, Identifier machineId,
			Identifier versionId, int activityType, int versionSequence, long activityTimestamp);

	

}
