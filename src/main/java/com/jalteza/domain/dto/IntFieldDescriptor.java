/*
 * Binds a DTO field to an int value, boxing it as an Integer for the inherited accessors and using
 * readInt and writeInt when marshaling. Both sides must walk the descriptors in the same order, as
 * DataTransferObjectImpl.marshal and its unmarshaling constructor do.
 */
package com.jalteza.domain.dto;

import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.dto.IndexDescriptor;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

/**
 * A specific int subtype of the {@link FieldDescriptor} class.
 *
 */

public class IntFieldDescriptor extends FieldDescriptor {
   public IntFieldDescriptor() {
      super();
   }

   public IntFieldDescriptor(IndexDescriptor indexDescriptor) {
      super(indexDescriptor);
   }

   public IntFieldDescriptor(IndexDescriptor indexDescriptor, boolean isNullable, int length) {
      super(indexDescriptor, isNullable, length);
   }
   
   public IntFieldDescriptor(Class dtoClass, String fieldName) {
      super(dtoClass, fieldName);
   }
   
   public boolean isIntType() {
      return true;
   }
   
   /**
    * Unboxes the stored Integer, so the field must hold a non-null Integer.
    */
   public int getValue(DataTransferObject dto) {
      return ((Integer)super.getValue(dto)).intValue();
   }
   
   public void setValue(DataTransferObject dto, int value) {
      setValue(dto, new Integer(value));
   }
   
   public void setValue(DataTransferObject dto, Unmarshaler valueUnmarshaler) throws IOException {
      // readInt returns an int, so this call resolves to the int overload above, which boxes the
      // value.
      this.setValue(dto, valueUnmarshaler.readInt());
   }

   public void marshal(DataTransferObject dto, Marshaler valueMarshaler) throws IOException {
      valueMarshaler.writeInt(getValue(dto));
   }
}
