/*
 * Declares how file activity aggregates are built: a single create method that takes the
 * identities, version sequence, category, activity type and time.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOFactory;
import com.jalteza.infrastructure.identifier.Identifier;

public interface FileActivityDTOFactory extends DTOFactory {

    /**
     * Create the file aggregate object.
     */
    FileActivityDTO create(Identifier identityId, Identifier machineId, 
        Identifier documentId, Identifier versionId, int versionSequence,
        int category, int activityType, long activityTime);
}
