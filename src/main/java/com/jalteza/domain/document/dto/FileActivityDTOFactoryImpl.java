/*
 * Builds file activity records. Three class getters tie the FileActivityDTOFactory interface to
 * FileActivityDTO and FileActivityDTORepository. The create method pairs a fresh identifier from
 * createId with the values the caller supplies.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTOFactoryImpl;
import com.jalteza.infrastructure.identifier.Identifier;

public class FileActivityDTOFactoryImpl
        extends DTOFactoryImpl
        implements FileActivityDTOFactory {

    /**
     * Constructor.
     * 
     * @param context
     *            db context.
     */
    public FileActivityDTOFactoryImpl(DTOContext context) {
        super(context);
    }

    public Class getRegistrationKey() {
        return FileActivityDTOFactory.class;
    }

    public Class getDTOClass() {
        return FileActivityDTO.class;
    }

    public Class getRepositoryClass() {
        return FileActivityDTORepository.class;
    }
    
    public FileActivityDTO create(Identifier identityId, Identifier machineId, 
            Identifier documentId, Identifier versionId, int versionSequence,
            int category, int activityType, long activityTime) {
        // The create method takes no generation number or as-of timestamp. The FileActivityDTOImpl
        // constructor sets these itself, to UNKNOWN_GENERATION_NUMBER (-1) and 0.
        return new FileActivityDTOImpl(createId(), identityId, machineId, 
            documentId, versionId, versionSequence, category, activityType,
            activityTime);
    }
}
