/*
 * Extends RemotableFactory with an unmarshal variant that receives the field descriptors the
 * resulting DataTransferObject must contain.
 */
package com.jalteza.infrastructure.marshal;

import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;

import java.io.IOException;

public interface RemotableDTOFactory extends RemotableFactory {
    DataTransferObject unmarshal(Unmarshaler unmarshaler, FieldDescriptor[] requiredFieldDescriptors) throws IOException;
}
