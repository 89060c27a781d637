/*
 * Binds a DTO field to a long value, boxing it as a Long for the inherited accessors and using
 * readLong and writeLong when marshaling. Both sides must walk the descriptors in the same order,
 * as DataTransferObjectImpl.marshal and its unmarshaling constructor do.
 */
package com.jalteza.domain.dto;

import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.dto.IndexDescriptor;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

/**
 * A specific long subtype of the {@link FieldDescriptor} class.
 *
 */

public class LongFieldDescriptor extends FieldDescriptor {
   public LongFieldDescriptor() {
      super();
   }

   public LongFieldDescriptor(IndexDescriptor indexDescriptor) {
      super(indexDescriptor);
   }

   public LongFieldDescriptor(IndexDescriptor indexDescriptor, boolean isNullable, int length) {
      super(indexDescriptor, isNullable, length);
   }
   
   public LongFieldDescriptor(Class dtoClass, String fieldName) {
      super(dtoClass, fieldName);
   }
   
   public boolean isLongType() {
      return true;
   }
   
   /**
    * Unboxes the stored Long, so the field must hold a non-null Long.
    */
   public long getValue(DataTransferObject dto) {
      return ((Long)super.getValue(dto)).longValue();
   }
   
   public void setValue(DataTransferObject dto, long value) {
      setValue(dto, new Long(value));
   }
   
   public void setValue(DataTransferObject dto, Unmarshaler valueUnmarshaler) throws IOException {
      // readLong returns a long, so this call resolves to the long overload above, which boxes the
      // value.
      this.setValue(dto, valueUnmarshaler.readLong());
   }

   public void marshal(DataTransferObject dto, Marshaler valueMarshaler) throws IOException {
      valueMarshaler.writeLong(getValue(dto));
   }
}
