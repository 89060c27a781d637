/*
 * Declares the column schema for OS file records as static field descriptors and gathers them in
 * FIELD_DESCRIPTORS, which OsFileDTOImpl passes to marshal and its FACTORY passes when
 * unmarshaling. Foreign-key descriptors take the Class of the DTO interface they reference. That
 * Class is resolved by name through OsFileDTOClasses and cached in its static fields, so each
 * referenced interface is loaded when this interface first initializes.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.BooleanFieldDescriptor;
import com.jalteza.domain.dto.ForeignKeyFieldDescriptor;
import com.jalteza.domain.dto.LongFieldDescriptor;
import com.jalteza.domain.dto.PrimaryKeyFieldDescriptor;
import com.jalteza.domain.dto.SequenceFieldDescriptor;
import com.jalteza.domain.dto.StringFieldDescriptor;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.dto.IndexDescriptor;

public interface OsFileDTO extends FileDTO {
    PrimaryKeyFieldDescriptor ID = new PrimaryKeyFieldDescriptor();
    SequenceFieldDescriptor SEQUENCE_NUMBER = new SequenceFieldDescriptor();
    /**
     * The ternary reads the cached IdentityDTO class and resolves it with Class.forName only while
     * that field is still null, storing the result. CHANGED_IDENTITY_ID below then reuses the
     * stored value instead of loading it again. A missing class surfaces as NoClassDefFoundError
     * while this interface initializes.
     */
    ForeignKeyFieldDescriptor CREATED_IDENTITY_ID = new ForeignKeyFieldDescriptor(OsFileDTOClasses.class$com$nextpage$domain$identity$dto$IdentityDTO != null?OsFileDTOClasses.class$com$nextpage$domain$identity$dto$IdentityDTO:(OsFileDTOClasses.class$com$nextpage$domain$identity$dto$IdentityDTO = OsFileDTOClasses.lookupClass("com.jalteza.domain.identity.dto.IdentityDTO")));
    ForeignKeyFieldDescriptor CHANGED_IDENTITY_ID = new ForeignKeyFieldDescriptor(OsFileDTOClasses.class$com$nextpage$domain$identity$dto$IdentityDTO != null?OsFileDTOClasses.class$com$nextpage$domain$identity$dto$IdentityDTO:(OsFileDTOClasses.class$com$nextpage$domain$identity$dto$IdentityDTO = OsFileDTOClasses.lookupClass("com.jalteza.domain.identity.dto.IdentityDTO")));
    LongFieldDescriptor CREATED_TIMESTAMP = new LongFieldDescriptor();
    LongFieldDescriptor CHANGED_TIMESTAMP = new LongFieldDescriptor();
    StringFieldDescriptor STATUS = new StringFieldDescriptor(20);
    StringFieldDescriptor CATEGORY = new StringFieldDescriptor(20);
    StringFieldDescriptor LABEL = new StringFieldDescriptor(256);
    /**
     * ANCHOR_DOCUMENT_ID and DOCUMENT_ID both reference DocumentDTO and share one cached Class
     * field, filled by whichever initializer runs first; VERSION_ID references VersionDTO through
     * a separate field.
     */
    ForeignKeyFieldDescriptor ANCHOR_DOCUMENT_ID = new ForeignKeyFieldDescriptor(OsFileDTOClasses.class$com$nextpage$domain$document$dto$DocumentDTO != null?OsFileDTOClasses.class$com$nextpage$domain$document$dto$DocumentDTO:(OsFileDTOClasses.class$com$nextpage$domain$document$dto$DocumentDTO = OsFileDTOClasses.lookupClass("com.jalteza.domain.document.dto.DocumentDTO")));
    ForeignKeyFieldDescriptor DOCUMENT_ID = new ForeignKeyFieldDescriptor(OsFileDTOClasses.class$com$nextpage$domain$document$dto$DocumentDTO != null?OsFileDTOClasses.class$com$nextpage$domain$document$dto$DocumentDTO:(OsFileDTOClasses.class$com$nextpage$domain$document$dto$DocumentDTO = OsFileDTOClasses.lookupClass("com.jalteza.domain.document.dto.DocumentDTO")));
    ForeignKeyFieldDescriptor VERSION_ID = new ForeignKeyFieldDescriptor(OsFileDTOClasses.class$com$nextpage$domain$document$dto$VersionDTO != null?OsFileDTOClasses.class$com$nextpage$domain$document$dto$VersionDTO:(OsFileDTOClasses.class$com$nextpage$domain$document$dto$VersionDTO = OsFileDTOClasses.lookupClass("com.jalteza.domain.document.dto.VersionDTO")));
    /**
     * URI is the only descriptor here built with IndexDescriptor.UNIQUE.
     */
    StringFieldDescriptor URI = new StringFieldDescriptor(IndexDescriptor.UNIQUE, 259);
    LongFieldDescriptor TIMESTAMP = new LongFieldDescriptor();
    BooleanFieldDescriptor IS_TEMPORARY = new BooleanFieldDescriptor();
    /**
     * A descriptor declared above but not listed here is left out of marshal and of the
     * one-argument unmarshal path, since both are driven by this array.
     */
    FieldDescriptor[] FIELD_DESCRIPTORS = new FieldDescriptor[]{ID, SEQUENCE_NUMBER, CREATED_IDENTITY_ID, CHANGED_IDENTITY_ID, CREATED_TIMESTAMP, CHANGED_TIMESTAMP, STATUS, CATEGORY, LABEL, ANCHOR_DOCUMENT_ID, DOCUMENT_ID, VERSION_ID, URI, TIMESTAMP, IS_TEMPORARY};
}
