/*
 * Holds the fields of one document version on top of the category and label data kept by
 * CategoryDTOImpl, and converts them to and from marshaled form. FACTORY, under marshaling type
 * -137, rebuilds instances from an Unmarshaler with VersionDTO.FIELD_DESCRIPTORS or a supplied
 * array, and marshal writes with the same default array. VersionDTOFactoryImpl builds new versions
 * through the constructors that take document, author and parent ids together with the two
 * acknowledged flags.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.CategoryDTOImpl;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableDTOFactory;
import com.jalteza.infrastructure.marshal.RemotableDTOFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class VersionDTOImpl extends CategoryDTOImpl implements VersionDTO
{
    public static final RemotableDTOFactory FACTORY = new RemotableDTOFactoryImpl(-137)
    {
        public Remotable unmarshal(Unmarshaler unmarshaler) throws IOException
        {
            return new VersionDTOImpl(unmarshaler, VersionDTO.FIELD_DESCRIPTORS);
        }

        // Lets a caller supply its own descriptor array instead of the default list used by the
        // single-argument unmarshal.
        public DataTransferObject unmarshal(Unmarshaler unmarshaler, FieldDescriptor[] fieldDescriptors)
           throws IOException
        {
            return new VersionDTOImpl(unmarshaler, fieldDescriptors);
        }
    };

    private Identifier authorId;
    private Identifier documentId;
    private Identifier parentId;
    private int        sequence;
    /**
     * A version built by hand reports NOT_RATIFIED until setRatificationStatus is called.
     */
    private String     ratificationStatus = VersionDTO.NOT_RATIFIED;
    private boolean    isPreferred;
    /**
     * Backs both hasBeenAvailable and hasBeenSeen, so setting through either pair changes what the
     * other pair returns.
     */
    private boolean    hasBeenAvailable       = false;
    private boolean    isAcknowledged         = false;
    private boolean    isAcknowledgedAvailable = false;

    public VersionDTOImpl(Identifier id)
    {
        super(id);
    }

    /**
     * Protected, and reached through FACTORY's unmarshal methods, which pass the descriptor array
     * the superclass reads the fields against.
     */
    protected VersionDTOImpl(Unmarshaler unmarshaler, FieldDescriptor[] fieldDescriptors) throws IOException
    {
        super(unmarshaler, fieldDescriptors);
    }

    public VersionDTOImpl(Identifier id, String label)
    {
        super(id, label);
    }

    /**
     * Creates a new VersionDTOImpl object. the sequence for the version is left at 0.
     */
    public VersionDTOImpl(Identifier id,
                          String     label,
                          Identifier documentId,
                          Identifier authorId,
                          Identifier parentId,
                          boolean    isAcknowledged,
                          boolean    isAcknowledgedAvailable)
    {
        // The label goes to CategoryDTOImpl; the sequence is not set here, so it stays 0.
        this(id, label);
        this.documentId             = documentId;
        this.authorId               = authorId;
        this.parentId               = parentId;
        this.isAcknowledged         = isAcknowledged;
        this.isAcknowledgedAvailable = isAcknowledgedAvailable;
    }

    public VersionDTOImpl(Identifier id,
                          String     label,
                          Identifier documentId,
                          Identifier authorId,
                          Identifier parentId,
                          int        sequence,
                          boolean    isAcknowledged,
                          boolean    isAcknowledgedAvailable)
    {
        this(id, label, documentId, authorId, parentId, isAcknowledged, false);
        this.sequence        = sequence;
        this.isAcknowledged  = isAcknowledged;
        this.isAcknowledgedAvailable = isAcknowledgedAvailable;
    }

    public void marshal(Marshaler marshaler) throws IOException
    {
        // Writes with the default VersionDTO.FIELD_DESCRIPTORS, matching the single-argument
        // unmarshal in FACTORY.
        marshal(marshaler, FIELD_DESCRIPTORS);
    }

    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }

    public Identifier getAuthorId()
    {
        return authorId;
    }

    public void setAuthorId(Identifier id)
    {
        this.authorId = id;
    }

    public Identifier getDocumentId()
    {
        return documentId;
    }

    public void setDocumentId(Identifier id)
    {
        this.documentId = id;
    }

    public Identifier getParentId()
    {
        return parentId;
    }

    public void setParentId(Identifier id)
    {
        this.parentId = id;
    }

    public int getSequence()
    {
        return sequence;
    }

    public void setSequence(int value)
    {
        this.sequence = value;
    }

    public String getRatificationStatus()
    {
        return ratificationStatus;
    }

    public void setRatificationStatus(String value)
    {
        this.ratificationStatus = value;
    }

    public boolean isPreferred()
    {
        return isPreferred;
    }

    public void setPreferred(boolean isPreferred)
    {
        this.isPreferred = isPreferred;
    }

    /**
     * Reads the same field as hasBeenAvailable; no separate seen state is stored.
     */
    public boolean hasBeenSeen()
    {
        return hasBeenAvailable;
    }

    /**
     * Writes the hasBeenAvailable field, so setHasBeenSeen(true) also makes hasBeenAvailable
     * return true.
     */
    public void setHasBeenSeen(boolean hasBeenSeen)
    {
        this.hasBeenAvailable = hasBeenSeen;
    }

    public boolean hasBeenAvailable()
    {
        return hasBeenAvailable;
    }

    public void setHasBeenAvailable(boolean hasBeenAvailable)
    {
        this.hasBeenAvailable = hasBeenAvailable;
    }

    public boolean isAcknowledged()
    {
        return isAcknowledged;
    }

    public void setIsAcknowledged(boolean isAcknowledged)
    {
        this.isAcknowledged = isAcknowledged;
    }

    public boolean isAcknowledgedAvailable()
    {
        return isAcknowledgedAvailable;
    }

    public void setIsAcknowledgedAvailable(boolean isAcknowledgedAvailable)
    {
        this.isAcknowledgedAvailable = isAcknowledgedAvailable;
    }

    /**
     * Appends document id, sequence, parent id, preferred flag and ratification status to the
     * superclass's debug text; for a new unsequenced root version the tail reads "sequence: 0,
     * parentId: null, isPreferred: false, ratificationStatus: NOT_RATIFIED)".
     */
    public String toDebugString()
    {
        StringBuffer sb = new StringBuffer(" (");

        sb.append("DocumentId: ");
        sb.append(getDocumentId());
        sb.append(", ");

        sb.append("sequence: ");
        sb.append(getSequence());
        sb.append(", ");

        sb.append("parentId: ");
        sb.append(getParentId());
        sb.append(", ");

        sb.append("isPreferred: ");
        sb.append(isPreferred());
        sb.append(", ");

        sb.append("ratificationStatus: ");
        sb.append(getRatificationStatus());
        sb.append(")");

        // The superclass text comes first, so these version fields always follow whatever
        // CategoryDTOImpl prints.
        return super.toDebugString() + sb.toString();
    }
}
