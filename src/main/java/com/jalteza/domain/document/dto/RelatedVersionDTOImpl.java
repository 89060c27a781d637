/*
 * Carries one link between two document versions, a contributor version and a derived version,
 * each paired with its document id, plus a category string and a parent flag, as a data transfer
 * object that can be marshaled. The nested FACTORY rebuilds instances from an Unmarshaler, and
 * marshal writes them with the RelatedVersionDTO field descriptors, so both directions use one
 * descriptor list by default. Objects built by hand go through the five-argument constructor,
 * which the six-argument one extends with a category.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DataTransferObjectImpl;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableDTOFactory;
import com.jalteza.infrastructure.marshal.RemotableDTOFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.util.Verify;

import java.io.IOException;

public class RelatedVersionDTOImpl extends DataTransferObjectImpl implements RelatedVersionDTO
{
    /**
     * The marshaling type -129 is what getMarshalingType returns, so written instances carry the
     * type of this factory.
     */
    public static final RemotableDTOFactory FACTORY = new RemotableDTOFactoryImpl(-129)
    {
        public Remotable unmarshal(Unmarshaler unmarshaler) throws IOException
        {
            return new RelatedVersionDTOImpl(unmarshaler, RelatedVersionDTO.FIELD_DESCRIPTORS);
        }

        // Lets a caller supply its own descriptor array instead of the default list used by the
        // single-argument unmarshal.
        public DataTransferObject unmarshal(Unmarshaler unmarshaler, FieldDescriptor[] fieldDescriptors)
           throws IOException
        {
            return new RelatedVersionDTOImpl(unmarshaler, fieldDescriptors);
        }
    };

    private Identifier     contributorDocumentId;
    private Identifier     contributorVersionId;
    private Identifier     derivedDocumentId;
    private Identifier     derivedVersionId;
    private String         category;
    /**
     * No constructor here sets this, so it stays false until setIsParent is called.
     */
    private boolean        isParent;

    public RelatedVersionDTOImpl(Identifier id)
    {
        super(id);
    }

    /**
     * Field values come from the superclass reading the stream against the given descriptors; this
     * body sets nothing itself.
     */
    protected RelatedVersionDTOImpl(Unmarshaler unmarshaler, FieldDescriptor[] fieldDescriptors) throws IOException
    {
        super(unmarshaler, fieldDescriptors);
    }

    public RelatedVersionDTOImpl(Identifier      id,
                                 Identifier      contributorDocumentId,
                                 Identifier      contributorVersionId,
                                 Identifier      derivedDocumentId,
                                 Identifier      derivedVersionId
    )
    {
        this(id);
        // Uses != on references, so the check fails only when both arguments are the same
        // Identifier object or both are null; two distinct but equal Identifier objects pass.
        Verify.argument(contributorVersionId != derivedVersionId);
        this.contributorDocumentId  = contributorDocumentId;
        this.contributorVersionId   = contributorVersionId;
        this.derivedDocumentId          = derivedDocumentId;
        this.derivedVersionId              = derivedVersionId;
    }

    public RelatedVersionDTOImpl(Identifier      id,
                               Identifier      contributorDocumentId,
                               Identifier      contributorVersionId,
                               Identifier      derivedDocumentId,
                               Identifier      derivedVersionId,
                               String          category
    )
    {
        // Delegating first applies the version-id check and stores the four ids; category is set
        // afterwards and stays null when the five-argument constructor is used instead.
        this(id, contributorDocumentId, contributorVersionId, derivedDocumentId, derivedVersionId);
        this.category = category;
    }



    public void marshal(Marshaler marshaler) throws IOException
    {
        // Writes with the interface's default FIELD_DESCRIPTORS, the same list the single-argument
        // unmarshal in FACTORY reads with.
        marshal(marshaler, FIELD_DESCRIPTORS);
    }

    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }

    public Identifier getContributorDocumentId()
    {
        return contributorDocumentId;
    }

    public void setContributorDocumentId(Identifier contributorDocumentId)
    {
        this.contributorDocumentId = contributorDocumentId;
    }

    public Identifier getContributorVersionId()
    {
        return contributorVersionId;
    }

    public void setContributorVersionId(Identifier contributorVersionId)
    {
        this.contributorVersionId = contributorVersionId;
    }

    public Identifier getDerivedDocumentId()
    {
        return derivedDocumentId;
    }

    public void setDerivedDocumentId(Identifier derivedDocumentId)
    {
        this.derivedDocumentId = derivedDocumentId;
    }

    public Identifier getDerivedVersionId()
    {
        return derivedVersionId;
    }

    public void setDerivedVersionId(Identifier derivedVersionId)
    {
        this.derivedVersionId = derivedVersionId;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public boolean isParent()
    {
        return isParent;
    }

    public void setIsParent(boolean isParent)
    {
        this.isParent = isParent;
    }
}
