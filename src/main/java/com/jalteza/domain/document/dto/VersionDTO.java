/*
 * Describes a stored document version: the field descriptors for its persisted and marshaled
 * fields, the status constants, and the accessors an implementation must provide. Each version
 * refers to its document, its author identity and, through PARENT_ID, another version, so the
 * versions of a document can be linked from one to another. VersionDTOImpl implements these
 * accessors and reuses FIELD_DESCRIPTORS for marshaling.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.BooleanFieldDescriptor;
import com.jalteza.domain.dto.CategoryDTO;
import com.jalteza.domain.dto.ForeignKeyFieldDescriptor;
import com.jalteza.domain.dto.IntFieldDescriptor;
import com.jalteza.domain.dto.LongFieldDescriptor;
import com.jalteza.domain.dto.PrimaryKeyFieldDescriptor;
import com.jalteza.domain.dto.SequenceFieldDescriptor;
import com.jalteza.domain.dto.StringFieldDescriptor;
import com.jalteza.domain.identity.dto.IdentityDTO;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.dto.IndexDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;

public interface VersionDTO extends CategoryDTO
{
    /**
     * A status value; the three constants after it are ratification states set through
     * setRatificationStatus.
     */
    String STATUS_OVERWRITTEN = "OVERWRITTEN";

    /**
     * VersionDTOImpl starts a hand-built version at this value rather than null.
     */
    String NOT_RATIFIED = "NOT_RATIFIED";

    String RATIFIED_BY_FILE = "RATIFIED_BY_FILE";

    String RATIFIED_BY_SERVER = "RATIFIED_BY_SERVER";

    PrimaryKeyFieldDescriptor ID =
      new PrimaryKeyFieldDescriptor();

    SequenceFieldDescriptor   SEQUENCE_NUMBER =
      new SequenceFieldDescriptor();

    ForeignKeyFieldDescriptor CREATED_IDENTITY_ID =
      new ForeignKeyFieldDescriptor(IdentityDTO.class);

    ForeignKeyFieldDescriptor CHANGED_IDENTITY_ID =
      new ForeignKeyFieldDescriptor(IdentityDTO.class);

    LongFieldDescriptor       CREATED_TIMESTAMP =
      new LongFieldDescriptor();

    LongFieldDescriptor       CHANGED_TIMESTAMP =
      new LongFieldDescriptor();

    StringFieldDescriptor STATUS =
      new StringFieldDescriptor(20);

    StringFieldDescriptor CATEGORY =
      new StringFieldDescriptor(20);

    StringFieldDescriptor LABEL =
      new StringFieldDescriptor(256);

    /**
     * Author and document are foreign keys to identity and document objects; the extra false
     * argument appears in a different position in each constructor call.
     */
    ForeignKeyFieldDescriptor AUTHOR_ID =
      new ForeignKeyFieldDescriptor(IdentityDTO.class, false);

    ForeignKeyFieldDescriptor DOCUMENT_ID =
      new ForeignKeyFieldDescriptor(false,
                                    DocumentDTO.class);

    /**
     * Refers to another VersionDTO, read and written through getParentId and setParentId.
     */
    ForeignKeyFieldDescriptor PARENT_ID =
      new ForeignKeyFieldDescriptor(VersionDTO.class);

    IntFieldDescriptor        SEQUENCE =
      new IntFieldDescriptor();

    /**
     * Unlike the other string fields, this one is declared with IndexDescriptor.NON_UNIQUE, so the
     * ratification status gets an index that allows duplicates.
     */
    StringFieldDescriptor RATIFICATION_STATUS =
      new StringFieldDescriptor(IndexDescriptor.NON_UNIQUE,
                                20);

    BooleanFieldDescriptor    IS_PREFERRED =
      new BooleanFieldDescriptor();

    BooleanFieldDescriptor    HAS_BEEN_AVAILABLE =
      new BooleanFieldDescriptor();

    BooleanFieldDescriptor    IS_ACKNOWLEDGED =
            new BooleanFieldDescriptor();

    BooleanFieldDescriptor    IS_ACKNOWLEDGED_AVAILABLE =
            new BooleanFieldDescriptor();

    /**
     * VersionDTOImpl passes this array both to marshal and to its default unmarshaling
     * constructor, so the listed fields in this order are what a default round trip carries; a
     * descriptor declared above but left out of this list is not part of that round trip.
     */
    FieldDescriptor[]         FIELD_DESCRIPTORS =
    {
        ID,
        SEQUENCE_NUMBER,
        CREATED_IDENTITY_ID,
        CHANGED_IDENTITY_ID,
        CREATED_TIMESTAMP,
        CHANGED_TIMESTAMP,
        STATUS,
        CATEGORY,
        LABEL,
        AUTHOR_ID,
        DOCUMENT_ID,
        PARENT_ID,
        SEQUENCE,
        RATIFICATION_STATUS,
        IS_PREFERRED,
        HAS_BEEN_AVAILABLE,
        IS_ACKNOWLEDGED,
        IS_ACKNOWLEDGED_AVAILABLE
    };

    Identifier getAuthorId();

    void setAuthorId(Identifier id);

    Identifier getDocumentId();

    void setDocumentId(Identifier id);

    Identifier getParentId();

    void setParentId(Identifier id);

    int getSequence();

    void setSequence(int value);

    String getRatificationStatus();

    void setRatificationStatus(String value);

    boolean isPreferred();

    void setPreferred(boolean isPreferred);

    /**
     * hasBeenSeen and hasBeenAvailable are separate methods, but only HAS_BEEN_AVAILABLE has a
     * descriptor, and VersionDTOImpl backs both pairs with one field.
     */
    boolean hasBeenSeen();

    void setHasBeenSeen(boolean hasBeenSeen);

    boolean hasBeenAvailable();

    void setHasBeenAvailable(boolean hasBeenAvailable);

    /**
     * The acknowledged getters and setters are declared interleaved; each setter pairs with the
     * getter of the same name, not the one beside it.
     */
    boolean isAcknowledged();

    void setIsAcknowledgedAvailable(boolean isAcknowledgedAvailable);

    boolean isAcknowledgedAvailable();

    void setIsAcknowledged(boolean isAcknowledged);
}
