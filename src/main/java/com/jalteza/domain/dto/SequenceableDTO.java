package com.jalteza.domain.dto;

import com.jalteza.infrastructure.dto.DataTransferObject;

/**
 * Defines functionality that need to be exposed by {@link DataTransferObject}s
 * for sequencing events. The fields that this interface exposes should be used
 * for sequencing the knowledge of events for that {@link DataTransferObject}
 * only.
 * 
 */

public interface SequenceableDTO extends DataTransferObject {

   /**
    * Get the sequence number for the changes that have occurred to this
    * {@link DataTransferObject}.
    * 
    * @return Sequence number for the changes that have occurred to this
    *         {@link DataTransferObject}
    */
   public int getSequenceNumber();

   /**
    * Increment the sequence number for the changes that have occurred to this
    * {@link DataTransferObject}.
    */
   public int incrementSequenceNumber();

   /**
    * set the sequence number for the changes that have occurred to this
    * {@link DataTransferObject}.
    */
   public void setSequenceNumber(int sequence);

}
