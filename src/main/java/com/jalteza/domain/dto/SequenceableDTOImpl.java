package com.jalteza.domain.dto;

import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

/**
 * Implementation of {@link SequenceableDTO} that other {@link DataTransferObject}s can
 * extend from to provide the basic functionality for sequencing numbers.
 */

public abstract class SequenceableDTOImpl extends DataTransferObjectImpl implements SequenceableDTO {

   /**
    * Starts at 1. This initializer runs only after the superclass constructor returns, so it is
    * applied after that constructor's unmarshaling loop.
    */
   int sequenceNumber = 1;

   /**
    * Simple constructor that delegate to the super constructor denoting the
    * desired id for this {@link SequenceableDTO}.
    * 
    * @param id Id to assign to this {@link SequenceableDTO}.
    */
   public SequenceableDTOImpl(Identifier id) {
      super(id);
   }
   
   /**
    * Constructor that is provided to allow subclasses to leverage the marshaling 
    * capabilities that this implementation provides.
    * 
    * @param unmarshaler ValueUnmarshaler that contains the serialized data for 
    *                    this object. This {@link Unmarshaler} is expected to unmarshal
    *                    the member variables of this {@link DataTransferObjectImpl} in 
    *                    the same order they are marshaled in the {@link #marshal} method.
    * @param allFieldDescriptors An array containing the {@link FieldDescriptor} for this
    *                            class.                            
    */
   protected SequenceableDTOImpl(Unmarshaler unmarshaler, FieldDescriptor[] allFieldDescriptors)
                                                                                                throws IOException {
      super(unmarshaler, allFieldDescriptors);
   }

   /*
    * 
    * @see com.jalteza.domain.dto.SequenceableDTO#getSequenceNumber()
    */
   public int getSequenceNumber() {

      // Unlike the unit-of-work binding, these accessors take no lock.
      return this.sequenceNumber;
   }

   /*
    * 
    * @see com.jalteza.domain.dto.SequenceableDTO#incrementSequenceNumber()
    */
   public int incrementSequenceNumber() {

      // Pre-increment returns the new value: from 1 it stores and returns 2. Past
      // Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
      return ++sequenceNumber;
   }

   /*
    * 
    * @see com.jalteza.domain.dto.SequenceableDTO#setSequenceNumber(int)
    */
   public void setSequenceNumber(int sequence) {

      // Any int is accepted, including zero and negatives.
      this.sequenceNumber = sequence;
   }

}
