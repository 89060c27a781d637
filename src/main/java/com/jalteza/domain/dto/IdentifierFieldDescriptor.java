/*
 * Describes fields that hold an Identifier, reading them with readIdentifier and writing them with
 * writeIdentifier, which are the same calls DataTransferObjectImpl uses for a DTO's own id. The
 * primary key and foreign key descriptors build on this class and add their key-specific rules.
 */
package com.jalteza.domain.dto;

import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.dto.IndexDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

/**
 * Super class of {@link PrimaryKeyFieldDescriptor} and {@link ForeignKeyFieldDescriptor}
 */

public abstract class IdentifierFieldDescriptor extends FieldDescriptor {

   protected IdentifierFieldDescriptor() {
      super();
   }

   protected IdentifierFieldDescriptor(IndexDescriptor indexDescriptor) {
      super(indexDescriptor);
   }

   protected IdentifierFieldDescriptor(IndexDescriptor indexDescriptor, boolean isNullable, int length) {
      super(indexDescriptor, isNullable, length);
   }

   public IdentifierFieldDescriptor(Class dtoClass, String fieldName) {
      super(dtoClass, fieldName);
   }

   public boolean isIdentifierType() {
      return true;
   }
   
   /**
    * Narrows the inherited Object value by a cast, so the stored value must be an Identifier or
    * null.
    */
   public Identifier getValue(DataTransferObject dto) {
      return (Identifier)super.getValue(dto);
   }

   /**
    * DataTransferObjectImpl's unmarshaling constructor calls this for each non-primary-key
    * descriptor, in the order of the descriptor array.
    */
   public void setValue(DataTransferObject dto, Unmarshaler valueUnmarshaler) throws IOException {
      this.setValue(dto, valueUnmarshaler.readIdentifier());
   }
   
   public void marshal(DataTransferObject dto, Marshaler valueMarshaler) throws IOException {
      valueMarshaler.writeIdentifier(getValue(dto));
   }
}
