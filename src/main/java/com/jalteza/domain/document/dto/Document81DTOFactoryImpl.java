/*
 * Reads a document DTO's fields from an unmarshaler without ever reading the last entry of the
 * factory's descriptor list, and skips primary-key descriptors on the way. Construction and the
 * rest of the factory behaviour come from DocumentDTOFactoryImpl.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class Document81DTOFactoryImpl extends DocumentDTOFactoryImpl {
	
	 private static final Logger logger = Logger.getLogger(Document81DTOFactoryImpl.class);
	 private static final String REPOSITORY_NAME = "DocumentDTORepository";
	 
	 public Document81DTOFactoryImpl(final DTOContext context) {
	        super(context);
	    }
	 
	 /**
	  * The key is this class itself, not the DocumentDTOFactory interface returned by the parent,
	  * so this factory is registered apart from the plain document factory.
	  */
	 public Class getRegistrationKey() {
	        return Document81DTOFactoryImpl.class;
	    }
	 
	 /**
	  * With 17 descriptors the loop reads indices 0 to 15. An empty list gives a bound of -1, so
	  * the dto comes back untouched.
	  */
	 public DataTransferObject unmarshalValue(final DataTransferObject dto, final Unmarshaler unmarshaler) throws IOException {
        List descriptors = getFieldDescriptorList();
        /* iterate all the fields of the DTO, but *NOT* the very last descriptor. */
        for (int i = 0; i < descriptors.size() - 1; i++) {
            final FieldDescriptor descriptor = (FieldDescriptor) descriptors.get(i);
            // The primary key is left as the dto already holds it; only the other fields are
            // filled from the stream.
            if (!descriptor.isPrimaryKey()) {
                descriptor.setValue(dto, unmarshaler);
            }
        }
        return dto;
	 }
}
