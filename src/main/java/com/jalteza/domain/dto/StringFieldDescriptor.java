package com.jalteza.domain.dto;

import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.dto.IndexDescriptor;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

/**
 * A specific String subtype of the {@link FieldDescriptor} class. String fields may generally be of any length, but are
 * typically VARCHAR(N) fields. Be sure to enter an appropriate length for your varchar field.
 *
 * @see com.jalteza.infrastructure.dto.FieldDescriptor
 */

public class StringFieldDescriptor extends FieldDescriptor {
	public StringFieldDescriptor(int length) {
		// Defaults: no index, nullable.
		this(IndexDescriptor.NONE, length);
	}

	public StringFieldDescriptor(IndexDescriptor indexDescriptor, int length) {
		this(indexDescriptor, true, length);
	}

	/**
	 * length is the column width, for example 64 for a VARCHAR(64) column.
	 */
	public StringFieldDescriptor(IndexDescriptor indexDescriptor, boolean isNullable, int length) {
		super(indexDescriptor, isNullable, length);
	}

	public StringFieldDescriptor(Class dtoClass, String fieldName) {
		super(dtoClass, fieldName);
	}

	public boolean isStringType() {
		return true;
	}

	public String getValue(DataTransferObject dto) {
		// Null passes through; any other non-String value fails the cast.
		return (String) super.getValue(dto);
	}

	public void setValue(DataTransferObject dto, Unmarshaler valueUnmarshaler) throws IOException {
		// readString here and writeString in marshal must stay paired so values round-trip.
		this.setValue(dto, valueUnmarshaler.readString());
	}

	public void marshal(DataTransferObject dto, Marshaler valueMarshaler) throws IOException {
		valueMarshaler.writeString(getValue(dto));
	}
}
