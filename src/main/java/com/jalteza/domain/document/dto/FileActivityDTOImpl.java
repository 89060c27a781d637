package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.SequenceableDTOImpl;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableDTOFactory;
import com.jalteza.infrastructure.marshal.RemotableDTOFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

/**
 * Represents a simple object for aggregation of file activity.
 * 
 */
public class FileActivityDTOImpl
        extends SequenceableDTOImpl
        implements FileActivityDTO {

    /**
     * The remotable factory to handle marshaling of
     * data transfer objects.
     */
    public static final RemotableDTOFactory FACTORY =
        new RemotableDTOFactoryImpl(-0x91) {

            // Used when no descriptor list is supplied. It reads the full FIELD_DESCRIPTORS
            // layout, so it must match what marshal(Marshaler) writes.
            public Remotable unmarshal(Unmarshaler context) throws IOException {
                return new FileActivityDTOImpl(context, FIELD_DESCRIPTORS);
            }

            public DataTransferObject unmarshal(
                    Unmarshaler context,
                    FieldDescriptor[] fieldDescriptors) throws IOException {
                // Reads only the descriptors passed in, so the field list and order come from the
                // caller rather than FIELD_DESCRIPTORS.
                return new FileActivityDTOImpl(context, fieldDescriptors);
            }
        };

    /** Document id. */
    private Identifier documentId;
    
    /** Machine id. */
    private Identifier machineId;
    
    /** Version id. */
    private Identifier versionId;
    
    /** Identity id. */
    private Identifier identityId;
    
    /** File category id. */
    private int category;

    /** Generation number. */
    private int generationNumber;

    /** Activity type. */
    private int activityType;

    /** Activity timestamp. */
    private long activityTimestamp;
    
    /** The version sequence. */
    private int versionSequence;
    
    /** The as-of timestamp. */
    private long asOfTimestamp;

    /**
     * Creates a file activity object.
     * 
     * @param id
     *            The identifier.
     */
    public FileActivityDTOImpl(
            Identifier id) {
        super(id);
    }

    /**
     * Constructor for remoting proxy.
     * 
     * @param unmarshaler
     */
    protected FileActivityDTOImpl(Unmarshaler unmarshaler,
            FieldDescriptor[] fieldDescriptors)
            throws IOException {
        // The superclass fills the fields from the unmarshaler using the given descriptors. The
        // creation defaults below do not apply on this path.
        super(unmarshaler, fieldDescriptors);
    }

    /**
     * Creates a an file aggregate object.
     * 
     * @param id The identifier.
     * @param identityId The identity id.
     * @param machineId The machine id.
     * @param documentId The document id.
     * @param versionId The version id.
     * @param versionSequence The version sequence.
     * @param category The category (status).
     * @param activityType The activity type.
     * @param activityTimestamp The activity timestamp.
     */
    public FileActivityDTOImpl(Identifier id, Identifier identityId,
            Identifier machineId, Identifier documentId, Identifier versionId,
            int versionSequence, int category, int activityType,
            long activityTimestamp) {
        // The id-only constructor leaves every field below at its Java default: null identifiers
        // and zero numbers.
        this(id);
        this.documentId = documentId;
        this.machineId = machineId;
        this.versionId = versionId;
        this.identityId = identityId;
        this.category = category;
        // The generation is not known at creation and stays -1 until setGenerationNumber is
        // called.
        this.generationNumber = FileActivityDTO.UNKNOWN_GENERATION_NUMBER;
        this.activityType = activityType;
        this.activityTimestamp = activityTimestamp;
        this.versionSequence = versionSequence;
        // Zero means no end evaluation timestamp has been recorded yet.
        this.asOfTimestamp = 0;
    }

    /**
     * {@inheritDoc}
     */
    public void marshal(Marshaler marshaler) throws IOException {
        // Writes every field in FIELD_DESCRIPTORS order. The default unmarshal path reads the same
        // list, so adding, removing or reordering an entry there changes the layout on both sides.
        marshal(marshaler, FIELD_DESCRIPTORS);
    }

    /**
     * {@inheritDoc}
     */
    public int getMarshalingType() {
        // Delegates to FACTORY so the type tag written here is the one its unmarshal methods are
        // registered under.
        return FACTORY.getMarshalingType();
    }

    /**
     * {@inheritDoc}
     */
    public Identifier getDocumentId() {
        return documentId;
    }

    /**
     * {@inheritDoc}
     */
    public void setDocumentId(Identifier documentId) {
        this.documentId = documentId;
    }

    /**
     * {@inheritDoc}
     */
    public Identifier getMachineId() {
        return machineId;
    }

    /**
     * {@inheritDoc}
     */
    public void setMachineId(Identifier machineId) {
        this.machineId = machineId;
    }

    /**
     * {@inheritDoc}
     */
    public Identifier getVersionId() {
        return versionId;
    }

    /**
     * {@inheritDoc}
     */
    public void setVersionId(Identifier versionId) {
        this.versionId = versionId;
    }

    /**
     * {@inheritDoc}
     */
    public Identifier getIdentityId() {
        return identityId;
    }

    /**
     * {@inheritDoc}
     */
    public void setIdentityId(Identifier identityId) {
        this.identityId = identityId;
    }

    /**
     * {@inheritDoc}
     */
    public int getCategory() {
        return category;
    }

    /**
     * {@inheritDoc}
     */
    public void setCategory(int category) {
        this.category = category;
    }

    /**
     * {@inheritDoc}
     */
    public int getGenerationNumber() {
        return generationNumber;
    }

    /**
     * {@inheritDoc}
     */
    public void setGenerationNumber(int generationNumber) {
        this.generationNumber = generationNumber;
    }

    /**
     * {@inheritDoc}
     */
    public int getActivityType() {
        return activityType;
    }

    /**
     * {@inheritDoc}
     */
    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    /**
     * {@inheritDoc}
     */
    public long getActivityTimestamp() {
        return activityTimestamp;
    }

    /**
     * {@inheritDoc}
     */
    public void setActivityTimestamp(long activityTimestamp) {
        this.activityTimestamp = activityTimestamp;
    }

    /**
     * {@inheritDoc}
     */
    public int getVersionSequence() {
        return versionSequence;
    }

    /**
     * {@inheritDoc}
     */
    public void setVersionSequence(int versionSequence) {
        this.versionSequence = versionSequence;
    }

    /**
     * {@inheritDoc}
     */
    public long getAsOfTimestamp() {
        return asOfTimestamp;
    }

    /**
     * {@inheritDoc}
     */
    public void setAsOfTimestamp(long asOfTimestamp) {
        this.asOfTimestamp = asOfTimestamp;
    }
}
