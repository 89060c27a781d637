/*
 * Describes a byte-array DTO field. It casts the stored value to byte[] and moves it through
 * Marshaler and Unmarshaler as a byte array, with the constructors defaulting to no index and a
 * non-nullable field of the given length.
 */
package com.jalteza.domain.dto;

import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.dto.IndexDescriptor;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class ByteArrayFieldDescriptor extends FieldDescriptor
{
    public ByteArrayFieldDescriptor(int length) {
        // Chains to the fuller constructors, which default to no index and then to non-nullable.
        this(IndexDescriptor.NONE, length);
    }

    public ByteArrayFieldDescriptor(IndexDescriptor indexDescriptor, int length) {
        this(indexDescriptor, false, length);
    }

    public ByteArrayFieldDescriptor(IndexDescriptor indexDescriptor, boolean isNullable, int length) {
        super(indexDescriptor, isNullable, length);
    }

    public ByteArrayFieldDescriptor(Class declaringClass, String propertyName) {
        super(declaringClass, propertyName);
    }

    public boolean isByteArrayType() {
        return true;
    }

    public byte[] getValue(DataTransferObject dto) {
        // The stored value is cast to byte[], and a value of any other type throws
        // ClassCastException.
        return (byte[])super.getValue(dto);
    }

    public void setValue(DataTransferObject dto, Unmarshaler valueUnmarshaler) throws IOException {
        // The array read from the stream matches no overload declared here, so the call goes to
        // the inherited setter.
        setValue(dto, valueUnmarshaler.readByteArray());
    }

    public void marshal(DataTransferObject dto, Marshaler valueMarshaler) throws IOException {
        // The array is written exactly as held, with no copy or length check made here.
        byte[] bytes = getValue(dto);
        valueMarshaler.writeByteArray(bytes);
    }
}
