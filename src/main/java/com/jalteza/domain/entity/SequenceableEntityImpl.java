package com.jalteza.domain.entity;

import com.jalteza.domain.dto.SequenceableDTO;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.dto.DataTransferObject;

/**
 * Base class for entities that carry a sequence number.
 */
public abstract class SequenceableEntityImpl extends EntityImpl implements SequenceableEntity {
    
    /**
     * Constructor
     * @param context
     * @param dto
     * @param isPersistent
     */
    public SequenceableEntityImpl(EntityContext context, DataTransferObject dto, boolean isPersistent) {
        // The DTO must be a SequenceableDTO, since every accessor below casts to it.
        super(context, dto, isPersistent);
    }

    /**
     * Return the DTO in its sequencable form
     * @return SequenceableDTO
     */
    private SequenceableDTO getSequenceableDTO() {
        return (SequenceableDTO)getDTO();
    }

    /**
     * Return the DTO in its modified state. Mutators should call this
     * method and not getDTO() to update fields.
     * @return SequenceableDTO
     */
    private SequenceableDTO getModifiedSequenceableDTO() {
        return (SequenceableDTO)getModifiedDTO();
    }

    /**
     * Return this entity's sequence number.
     */
    public int getSequenceNumber() {
        // Reads through getDTO(), whereas the increment below goes through getModifiedDTO().
        return getSequenceableDTO().getSequenceNumber();
    }

    /**
     * Increments the sequence number of the modified DTO before a change.
     */
    public void enterPreChangedState() throws ApplicationException {
        // The superclass step runs first, and if it throws, the number is not incremented. Each
        // entry adds one, e.g. 4 becomes 5.
        super.enterPreChangedState();
        getModifiedSequenceableDTO().incrementSequenceNumber();
    }
}
