package com.jalteza.domain.document;

import com.jalteza.domain.entity.EntityFactory;
import com.jalteza.infrastructure.identifier.Identifier;

public interface FileActivityEntityFactory extends EntityFactory {

	/**
	 * The three creators take the same parameters and differ only in category. versionSequence and
	 * activityType are adjacent ints, so a swap compiles.
	 */
	public FileActivityEntity createQueuedUnratified(Identifier identityId, Identifier machineId,
			Identifier documentId, Identifier versionId, int versionSequence, int activityType,
			long activityTimestamp);

	public FileActivityEntity createQueuedRatified(Identifier identityId, Identifier machineId, Identifier documentId,
			Identifier versionId, int versionSequence, int activityType, long activityTimestamp);
	
	public FileActivityEntity createServer(Identifier identityId, Identifier machineId, Identifier documentId,
			Identifier versionId, int versionSequence, int activityType, long activityTimestamp);

	

}
