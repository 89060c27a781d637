/*
 * Describes a record that links a contributor document and version to a derived document and
 * version, with a category string and a parent flag. The static descriptors, gathered in
 * FIELD_DESCRIPTORS, declare the record's fields, and the accessor pairs below read and write the
 * corresponding values. The DocumentDTO and VersionDTO classes that the foreign keys point to are
 * resolved by name and cached in RelatedVersionDTOClasses.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.BooleanFieldDescriptor;
import com.jalteza.domain.dto.ForeignKeyFieldDescriptor;
import com.jalteza.domain.dto.PrimaryKeyFieldDescriptor;
import com.jalteza.domain.dto.StringFieldDescriptor;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;

public interface RelatedVersionDTO extends DataTransferObject {
    PrimaryKeyFieldDescriptor ID = new PrimaryKeyFieldDescriptor();
    /**
     * All four foreign keys here pass false as a second argument, which the foreign keys in
     * OsFileDTO omit; a new key meant to behave like these should pass it too.
     */
    ForeignKeyFieldDescriptor CONTRIBUTOR_DOCUMENT_ID = new ForeignKeyFieldDescriptor(RelatedVersionDTOClasses.class$com$nextpage$domain$document$dto$DocumentDTO != null?RelatedVersionDTOClasses.class$com$nextpage$domain$document$dto$DocumentDTO:(RelatedVersionDTOClasses.class$com$nextpage$domain$document$dto$DocumentDTO = RelatedVersionDTOClasses.lookupClass("com.jalteza.domain.document.dto.DocumentDTO")), false);
    ForeignKeyFieldDescriptor CONTRIBUTOR_VERSION_ID = new ForeignKeyFieldDescriptor(RelatedVersionDTOClasses.class$com$nextpage$domain$document$dto$VersionDTO != null?RelatedVersionDTOClasses.class$com$nextpage$domain$document$dto$VersionDTO:(RelatedVersionDTOClasses.class$com$nextpage$domain$document$dto$VersionDTO = RelatedVersionDTOClasses.lookupClass("com.jalteza.domain.document.dto.VersionDTO")), false);
    /**
     * The contributor and derived pairs share the same cached DocumentDTO and VersionDTO fields,
     * so later descriptors reuse the Class found by the first lookup.
     */
    ForeignKeyFieldDescriptor DERIVED_DOCUMENT_ID = new ForeignKeyFieldDescriptor(RelatedVersionDTOClasses.class$com$nextpage$domain$document$dto$DocumentDTO != null?RelatedVersionDTOClasses.class$com$nextpage$domain$document$dto$DocumentDTO:(RelatedVersionDTOClasses.class$com$nextpage$domain$document$dto$DocumentDTO = RelatedVersionDTOClasses.lookupClass("com.jalteza.domain.document.dto.DocumentDTO")), false);
    ForeignKeyFieldDescriptor DERIVED_VERSION_ID = new ForeignKeyFieldDescriptor(RelatedVersionDTOClasses.class$com$nextpage$domain$document$dto$VersionDTO != null?RelatedVersionDTOClasses.class$com$nextpage$domain$document$dto$VersionDTO:(RelatedVersionDTOClasses.class$com$nextpage$domain$document$dto$VersionDTO = RelatedVersionDTOClasses.lookupClass("com.jalteza.domain.document.dto.VersionDTO")), false);
    StringFieldDescriptor CATEGORY = new StringFieldDescriptor(20);
    BooleanFieldDescriptor IS_PARENT = new BooleanFieldDescriptor();
    /**
     * ID comes first, then the contributor pair, the derived pair, the category and the flag.
     */
    FieldDescriptor[] FIELD_DESCRIPTORS = new FieldDescriptor[]{ID, CONTRIBUTOR_DOCUMENT_ID, CONTRIBUTOR_VERSION_ID, DERIVED_DOCUMENT_ID, DERIVED_VERSION_ID, CATEGORY, IS_PARENT};

    Identifier getContributorDocumentId();

    void setContributorDocumentId(Identifier contributorDocumentId);

    Identifier getContributorVersionId();

    void setContributorVersionId(Identifier contributorVersionId);

    Identifier getDerivedDocumentId();

    void setDerivedDocumentId(Identifier derivedDocumentId);

    Identifier getDerivedVersionId();

    void setDerivedVersionId(Identifier derivedVersionId);

    String getCategory();

    void setCategory(String category);

    boolean isParent();

    void setIsParent(boolean isParent);
}
