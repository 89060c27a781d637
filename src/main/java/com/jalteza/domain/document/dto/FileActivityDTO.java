package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.ForeignKeyFieldDescriptor;
import com.jalteza.domain.dto.IntFieldDescriptor;
import com.jalteza.domain.dto.LongFieldDescriptor;
import com.jalteza.domain.dto.PrimaryKeyFieldDescriptor;
import com.jalteza.domain.dto.SequenceFieldDescriptor;
import com.jalteza.domain.dto.SequenceableDTO;
import com.jalteza.domain.identity.dto.IdentityDTO;
import com.jalteza.domain.identity.dto.MachineDTO;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.dto.IndexDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;

/**
 * Represents a simple object for aggregation of file activity.
 * 
 */
public interface FileActivityDTO
        extends SequenceableDTO {

    /** Field used by all persistent objects as a primary key. */
    public static final PrimaryKeyFieldDescriptor ID =
        new PrimaryKeyFieldDescriptor();

    /** Field descriptor for sequence number. */
    public static final SequenceFieldDescriptor SEQUENCE_NUMBER =
        new SequenceFieldDescriptor();

    /** Document id. */
    public static final ForeignKeyFieldDescriptor DOCUMENT_ID =
        new ForeignKeyFieldDescriptor(DocumentDTO.class);

    /** Machine id. */
    public static final ForeignKeyFieldDescriptor MACHINE_ID =
        new ForeignKeyFieldDescriptor(MachineDTO.class, false);

    /** Version id. */
    public static final ForeignKeyFieldDescriptor VERSION_ID =
        new ForeignKeyFieldDescriptor(VersionDTO.class);

    /** User id (identity id). */
    public static final ForeignKeyFieldDescriptor IDENTITY_ID =
        new ForeignKeyFieldDescriptor(IdentityDTO.class);

    /**
     * File category (status), indexed non-uniquely.
     */
    public static final IntFieldDescriptor CATEGORY =
        new IntFieldDescriptor(IndexDescriptor.NON_UNIQUE);

    /**
     * The version generation number of this aggregate file activity.
     */
    public static final IntFieldDescriptor GENERATION_NUMBER =
        new IntFieldDescriptor();

    /**
     * An aggregate activity type.
     */
    public static final IntFieldDescriptor ACTIVITY_TYPE =
        new IntFieldDescriptor();

    /**
     * The timestamp at the time of creation of an aggregate file activity.
     */
    public static final LongFieldDescriptor ACTIVITY_TIMESTAMP =
        new LongFieldDescriptor();
    
    /**
     * The sequence number of the revision of the version which originated the
     * aggregate activity.
     */
    public static final IntFieldDescriptor VERSION_SEQUENCE =
        new IntFieldDescriptor();

    /**
     * The end evaluation timestamp for this aggregate activity. An initial
     * value of zero is set on creation.
     */
    public static final LongFieldDescriptor AS_OF_TIMESTAMP =
        new LongFieldDescriptor();

    /** Field descriptors. */
    public static final FieldDescriptor[] FIELD_DESCRIPTORS = {
        ID,
        SEQUENCE_NUMBER,
        DOCUMENT_ID,
        MACHINE_ID,
        VERSION_ID,
        IDENTITY_ID,
        CATEGORY,
        GENERATION_NUMBER,
        ACTIVITY_TYPE,
        ACTIVITY_TIMESTAMP,
        VERSION_SEQUENCE,
        AS_OF_TIMESTAMP,
    };
    
    /** Generation number used while the actual generation is not known. */
    public static final int UNKNOWN_GENERATION_NUMBER = -1;

    /** 
     * The initial version generation number.
     */
    public static final int INITIAL_GENERATION_NUMBER = 1;

    /**
     * Gets the document id.
     */
    Identifier getDocumentId();

    /**
     * Sets the document id.
     */
    void setDocumentId(Identifier documentId);

    /**
     * Gets the machine id.
     */
    Identifier getMachineId();

    /**
     * Sets the machine id.
     */
    void setMachineId(Identifier machineId);

    /**
     * Gets the version id.
     */
    Identifier getVersionId();

    /**
     * Sets the version id.
     */
    void setVersionId(Identifier versionId);

    /**
     * Gets the identity id (user id).
     */
    Identifier getIdentityId();

    /**
     * Sets the identity id (user id).
     */
    void setIdentityId(Identifier identityId);

    /**
     * Gets the file category (status).
     */
    int getCategory();

    /**
     * Sets the file category (status).
     */
    void setCategory(int category);

    /**
     * Gets the generation number.
     */
    int getGenerationNumber();

    /**
     * Sets the generation number.
     */
    void setGenerationNumber(int generationNumber);

    /**
     * Gets the activity type.
     */
    int getActivityType();

    /**
     * Sets the activity type.
     */
    void setActivityType(int activityType);

    /**
     * Gets the activity timestamp.
     */
    long getActivityTimestamp();

    /**
     * Sets the activity timestamp.
     */
    void setActivityTimestamp(long activityTimestamp);

    /**
     * Gets the version sequence.
     */
    int getVersionSequence();

    /**
     * Sets the version sequence.
     */
    void setVersionSequence(int versionSequence);

    /**
     * Gets the as of timestamp.
     */
    long getAsOfTimestamp();

    /**
     * Sets the as of timestamp.
     */
    void setAsOfTimestamp(long asOfTimestamp);
}
