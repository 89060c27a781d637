/*
 * Marks the descriptor for a DTO's id. Because isPrimaryKey returns true, DataTransferObjectImpl
 * skips this descriptor in its field loops.
 */
package com.jalteza.domain.dto;

import com.jalteza.infrastructure.dto.IndexDescriptor;

public class PrimaryKeyFieldDescriptor extends IdentifierFieldDescriptor {

   public PrimaryKeyFieldDescriptor() {
      super(IndexDescriptor.UNIQUE, false, KEY_FIELD_LENGTH);
   }
   
   public PrimaryKeyFieldDescriptor(Class dtoClass, String fieldName) {
      super(dtoClass, fieldName);
   }
   
   /**
    * No setter is derived, because the id is final and set only by the DataTransferObjectImpl
    * constructors.
    */
   protected void deriveMutatorMethod() {
      throw new UnsupportedOperationException("Can't derive mutator on primary key");
   }      
   
   public boolean isPrimaryKey() {
      return true;
   }
}
