package com.jalteza.domain.group.dto;

import com.jalteza.domain.document.dto.DocumentDTO;
import com.jalteza.domain.document.dto.EmailDTO;
import com.jalteza.domain.document.dto.FileDTO;
import com.jalteza.domain.document.dto.OsFileDTO;
import com.jalteza.domain.dto.CategoryDTOImpl;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.util.Verify;

import java.io.IOException;

/**
 * Implementation of MemberDTO.
 *
 */
public class MemberDTOImpl extends CategoryDTOImpl implements MemberDTO {

    public MemberDTOImpl(Identifier id) {
        super(id);
    }

    public MemberDTOImpl(Identifier id, GroupDTO   groupDTO, DataTransferObject contentDTO) {
        super(id);
        initialize(groupDTO, contentDTO, 0);
    }

    public MemberDTOImpl(Identifier id, GroupDTO   groupDTO, DataTransferObject contentDTO, int sequence) {
        super(id);
        initialize(groupDTO, contentDTO, sequence);
    }

    /**
     * Constructor used by MemberDTOFactory.
     */
    public MemberDTOImpl(Identifier id, Identifier groupId, int contentType, Identifier contentId) {
        // A member built without a sequence starts at position 0.
        this(id, groupId, contentType, contentId, 0);
    }

    /**
     * Constructor used by MemberDTOFactory.
     */
    public MemberDTOImpl(Identifier id, Identifier groupId, int contentType, Identifier contentId, int sequence) {
        // Fields keep their defaults until initialize has validated and assigned them.
        this(id);
        initialize(groupId, contentType, contentId, sequence);
    }


    /**
     * Initialize this member DTO.
     *
     * @param groupDTO      The group this member belongs to.
     * @param contentDTO    The content the member contains.
     * @param sequence      The position of the member in the group.
     */
    private void initialize(GroupDTO groupDTO, DataTransferObject contentDTO, int sequence) {
        Verify.argumentNotNull(groupDTO, "groupDTO");
        Verify.argumentNotNull(contentDTO, "contentDTO");

        // This check admits any FileDTO, but only OsFileDTO and EmailDTO map to a code below. Any
        // other FileDTO reaches the throw.
        Verify.argument(contentDTO instanceof DocumentDTO ||
                        contentDTO instanceof FileDTO);
        // DocumentDTO is tested first, so it wins over the file types. The codes are the
        // *_CONTENT_TYPE constants, the same ones GroupEntityImpl.addContent passes.
        int contentType = -1;
        if (contentDTO instanceof DocumentDTO) {
            contentType = DOCUMENT_CONTENT_TYPE;
        } else if (contentDTO instanceof OsFileDTO) {
            contentType = OSFILE_CONTENT_TYPE;
        } else if (contentDTO instanceof EmailDTO) {
            contentType = EMAIL_CONTENT_TYPE;
        } else {
            throw new IllegalArgumentException("illegal content class " + contentDTO);
        }

        initialize(groupDTO.getId(), contentType, contentDTO.getId(), sequence);
    }

    /**
     * Initialize this member.
     *
     * @param groupId    The identifier of the group this member belongs to.
     * @param contentId  The identifier of the content the member contains.
     * @param sequence   The position of the member in the group.
     */
    private void initialize(Identifier groupId, int contentType, Identifier contentId, int sequence) {
        // Both identifiers must be non-null and the type must be 0 to 2. The sequence is stored as
        // given; only setSequence rejects negative values.
        Verify.argumentNotNull(groupId, "groupId");
        Verify.argumentNotNull(contentId, "contentId");
        Verify.argument(isValidContentType(contentType),
                "illegal content type " + contentType);

        this.groupId = groupId;
        this.contentType = contentType;
        this.contentId = contentId;
        this.sequence = sequence;
    }

    /**
     * Default constructor used by the unmarshaling constructor.
     */
    private MemberDTOImpl() {
        // Passes a null id. It is reached only from the unmarshaling constructor, which throws
        // right after.
        super(null);
    }

    /**
     * Unmarshaling is not supported for member DTOs.
     *
     * @param unmarshaler
     * @param fieldDescriptors
     * @throws java.io.IOException
     */
    public MemberDTOImpl(Unmarshaler unmarshaler, FieldDescriptor[] fieldDescriptors) throws IOException {
        // Always throws, so a member DTO can never be rebuilt from an Unmarshaler.
        this();
        throw new UnsupportedOperationException();
    }

    /**
     * Marshaling is unsupported as well. getMarshalingType and marshal always throw.
     */
    public int getMarshalingType() {
        throw new UnsupportedOperationException();
    }

    public void marshal(Marshaler marshaler) throws IOException {
        throw new UnsupportedOperationException();
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        Verify.argument(sequence >= 0, "sequence must be non-negative: " + sequence);

        this.sequence = sequence;
    }

    public Identifier getGroupId() {
        return groupId;
    }

    public void setGroupId(Identifier groupId) {
        Verify.argumentNotNull(groupId, "groupId");

        this.groupId = groupId;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        Verify.argument(isValidContentType(contentType),
                "illegal content type " + contentType);

        this.contentType = contentType;
    }

    /**
     * Accepts exactly the three codes initialize derives from the content DTO class.
     */
    private boolean isValidContentType(int contentType) {
        return (contentType == DOCUMENT_CONTENT_TYPE ||
                contentType == OSFILE_CONTENT_TYPE ||
                contentType == EMAIL_CONTENT_TYPE);
    }

    public Identifier getContentId() {
        return contentId;
    }

    public void setContentId(Identifier contentId) {
        Verify.argumentNotNull(contentId, "contentId");

        this.contentId = contentId;
    }

    /**
     * Has no constructor parameter, so it is false until setIsExpanded is called.
     */
    public boolean isExpanded() {
        return isExpanded;
    }

    public void setIsExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    private int sequence;
    private Identifier groupId;
    private int contentType;
    private Identifier contentId;
    private boolean isExpanded;
}
