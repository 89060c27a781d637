package com.jalteza.domain.dto;

import com.jalteza.infrastructure.dto.IndexDescriptor;

/**
 * A specific int subtype of the {@link FieldDescriptor} class.
 *
 */

public class SequenceFieldDescriptor extends IntFieldDescriptor {
   public SequenceFieldDescriptor() {
      // No index, not nullable, length 0. Values marshal as ints through IntFieldDescriptor.
      super(IndexDescriptor.NONE, false, 0);
   }

   public SequenceFieldDescriptor(Class dtoClass, String fieldName) {
      super(dtoClass, fieldName);
   }
   
}
