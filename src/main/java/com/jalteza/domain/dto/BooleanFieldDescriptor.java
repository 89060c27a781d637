/*
 * Describes a boolean DTO field. It converts between the Boolean object held through
 * FieldDescriptor and a primitive boolean, and moves the value through Marshaler and Unmarshaler
 * as a single boolean.
 */
package com.jalteza.domain.dto;

import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.dto.IndexDescriptor;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class BooleanFieldDescriptor extends FieldDescriptor
{
    public BooleanFieldDescriptor() {
        // The default field has no index, is not nullable and has length 1.
        this(IndexDescriptor.NONE, false, 1);
    }

    public BooleanFieldDescriptor(IndexDescriptor indexDescriptor) {
        super(indexDescriptor);
    }

    public BooleanFieldDescriptor(IndexDescriptor indexDescriptor, boolean isNullable, int length) {
        super(indexDescriptor, isNullable, length);
    }

    public BooleanFieldDescriptor(Class declaringClass, String propertyName) {
        super(declaringClass, propertyName);
    }

    public boolean isBooleanType() {
        return true;
    }


    public boolean getValue(DataTransferObject dto) {
        // Unboxes the stored Boolean. A null stored value throws NullPointerException here.
        return ((Boolean)super.getValue(dto)).booleanValue();
    }

    public void setValue(DataTransferObject dto, boolean value) {
        // Passing a Boolean object rather than a boolean makes this call resolve to an inherited
        // overload taking an object, not back to this method.
        setValue(dto, new Boolean(value));
    }

    public void setValue(DataTransferObject dto, Unmarshaler valueUnmarshaler) throws IOException {
        // Reads one boolean from the stream and stores it through the boolean setter above.
        setValue(dto, valueUnmarshaler.readBoolean());
    }

    public void marshal(DataTransferObject dto, Marshaler valueMarshaler) throws IOException {
        // Uses the unboxing getter, so the marshaled value is a primitive boolean.
        valueMarshaler.writeBoolean(getValue(dto));
    }
}
