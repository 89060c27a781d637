/*
 * Concrete OS file DTO that adds marshaling on top of FileDTOImpl. marshal writes the fields
 * listed in OsFileDTO.FIELD_DESCRIPTORS, and the static FACTORY rebuilds instances from an
 * Unmarshaler. getMarshalingType returns FACTORY's value, so an object and its factory always
 * report the same one.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableDTOFactory;
import com.jalteza.infrastructure.marshal.RemotableDTOFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class OsFileDTOImpl extends FileDTOImpl implements OsFileDTO {
    /**
     * The one-argument unmarshal reads with the full OsFileDTO.FIELD_DESCRIPTORS, matching what
     * marshal writes. The two-argument form reads with whatever descriptor array the caller
     * supplies.
     */
    public static final RemotableDTOFactory FACTORY = new RemotableDTOFactoryImpl(-136) {
        public Remotable unmarshal(Unmarshaler unmarshaler) throws IOException {
            return new OsFileDTOImpl(unmarshaler, OsFileDTO.FIELD_DESCRIPTORS);
        }

        public DataTransferObject unmarshal(Unmarshaler unmarshaler, FieldDescriptor[] fieldDescriptors) throws IOException {
            return new OsFileDTOImpl(unmarshaler, fieldDescriptors);
        }
    };

    public OsFileDTOImpl(Identifier key) {
        super(key);
    }

    protected OsFileDTOImpl(Unmarshaler unmarshaler, FieldDescriptor[] fieldDescriptors) throws IOException {
        super(unmarshaler, fieldDescriptors);
    }

    public OsFileDTOImpl(Identifier key, Identifier versionId, Identifier documentId, String uri, long timestamp) {
        super(key, versionId, documentId, uri, timestamp);
    }

    /**
     * Untracked variant carrying only the key, URI and timestamp, as built by
     * OsFileDTOFactoryImpl.createUntrackedFile.
     */
    public OsFileDTOImpl(Identifier key, String uri, long timestamp) {
        super(key, uri, timestamp);
    }

    public void marshal(Marshaler marshaler) throws IOException {
        marshal(marshaler, OsFileDTO.FIELD_DESCRIPTORS);
    }

    public int getMarshalingType() {
        return FACTORY.getMarshalingType();
    }
}
