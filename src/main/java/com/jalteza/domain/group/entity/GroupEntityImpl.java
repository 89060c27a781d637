package com.jalteza.domain.group.entity;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.entity.CategoryEntityImpl;
import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.group.GroupEntity;
import com.jalteza.domain.group.GroupEntityRepository;
import com.jalteza.domain.group.MemberEntity;
import com.jalteza.domain.group.MemberEntityFactory;
import com.jalteza.domain.group.MemberEntityRepository;
import com.jalteza.domain.group.dto.GroupDTO;
import com.jalteza.domain.group.dto.MemberDTO;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implementation of the GroupEntity interface.
 *
 *
 */
public class GroupEntityImpl extends CategoryEntityImpl implements GroupEntity
{
    /**
     * Create a GroupEntityImpl from a given  DataTransferObject  obtained from a Data Source.
     */
    public GroupEntityImpl(EntityContext context, DataTransferObject dto, boolean isPersistent) {
        super(context, dto, isPersistent);
        // Keeps its own reference to the context in a protected field, next to whatever the
        // superclass stores.
        this.context = context;
    }

    public String toDebugString() {
        return super.toDebugString() + " (LABEL: " + getLabel() + ")";
    }

    //
    // Inherited abstract methods.
    //
    public Class getRepositoryClass() { return GroupEntityRepository.class; }

    private GroupDTO getGroupDTO() {
        return (GroupDTO) getDTO();
    }

    private GroupDTO getModifiedGroupDTO() {
        return (GroupDTO) getModifiedDTO();
    }

    protected MemberEntityRepository getMemberRepository() {
        return (MemberEntityRepository) getRelatedRepository(MemberEntityRepository.class);
    }

    protected MemberEntityFactory getMemberFactory() {
        return (MemberEntityFactory) getRelatedFactory(MemberEntityFactory.class);
    }

    /**
     * Set the category.
     *
     * @param category Must be either "PROJECT" or "MRU".
     * @exception IllegalArgumentException thrown if category is illegal.
     */
    public void setCategory(String category) {
        // Allowed categories for group entity.
        Verify.argument("PROJECT".equals(category) ||
                        "MRU".equals(category));

        // Any category other than "PROJECT" or "MRU", null included, is rejected before the
        // superclass sees it.
        super.setCategory(category);
    }

    public boolean isCategoryProject() {
        return "PROJECT".equals(getCategory());
    }

    public boolean isCategoryMRU() {
        return "MRU".equals(getCategory());
    }

    /**
     * Get the Group sequence.
     */
    public int getSequence() {
        // Reads use getDTO while writes use getModifiedDTO, so getter and setter go through
        // different accessors.
        return getGroupDTO().getSequence();
    }

    /**
     * Set the Group sequence.
     *
     * @param  sequence The new sequence.
     */
    public void setSequence(int sequence) {
        getModifiedGroupDTO().setSequence(sequence);
    }

    /**
     * Returns the group 'expansion' property.
     * @return The group 'expansion' property.
     */
     public boolean isExpanded() {
         return getGroupDTO().isExpanded();
     }

     /**
      * Sets the group 'expansion' property.
      * @param isExpanded The group 'expansion' property.
      */
     public void setIsExpanded(boolean isExpanded) {
         // Only asks for the modified DTO when the value differs. Setting the current value leaves
         // the entity untouched.
         if (isExpanded() != isExpanded) {
             getModifiedGroupDTO().setIsExpanded(isExpanded);
         }
     }

    /**
     * Add document to Group.
     *
     * @param  document is the document to be added to the Group.
     */
    public MemberEntity addContent(DocumentEntity document) {
        Verify.argumentNotNull(document, "document");
        if (logger.isDebugEnabled()) {
            logger.debug("add Document");
        }
        // contains() is not consulted, so each call asks the factory for a new member.
        return getMemberFactory().create(getId(), MemberDTO.DOCUMENT_CONTENT_TYPE, document.getId());
    }

    /**
     * Add a file to Group.
     *
     * @param  fileEntity is the file to be added to the Group.
     */
    public MemberEntity addContent(FileEntity fileEntity) {
        // Dispatches on runtime class. A null, or a FileEntity that is neither OsFileEntity nor
        // EmailEntity, returns null and creates nothing.
        if (fileEntity instanceof OsFileEntity) {
           return addContent((OsFileEntity) fileEntity);
        } else if (fileEntity instanceof EmailEntity) {
           return addContent((EmailEntity) fileEntity);
        }
        return null;
    }

    /**
     * Add an OsFile to Group.
     *
     * @param  osFile is the file to be added to the Group.
     */
    public MemberEntity addContent(OsFileEntity osFile) {
        Verify.argumentNotNull(osFile, "osFile");
        if (logger.isDebugEnabled()) {
            // The URI is only built into the message when debug logging is on.
            logger.debug("Add osFile " + osFile.getUri());
        }
        return getMemberFactory().create(getId(), MemberDTO.OSFILE_CONTENT_TYPE, osFile.getId());
    }

    /**
     * Add an Email to Group.
     *
     * @param  email is the email to be added to the Group.
     */
    public MemberEntity addContent(EmailEntity email) {
        Verify.argumentNotNull(email, "email");
        if (logger.isDebugEnabled()) {
            logger.debug("Add email " + email.getSubjectValue());
        }
        return getMemberFactory().create(getId(), MemberDTO.EMAIL_CONTENT_TYPE, email.getId());
    }

    public boolean contains(DocumentEntity document) {
        Verify.argumentNotNull(document, "document");
        MemberEntity memberEntity = getMemberRepository().find(this, document);
        return (memberEntity != null);
    }

    public boolean contains(FileEntity fileEntity) {
        Verify.argumentNotNull(fileEntity, "fileEntity");
        // Unlike getMember(FileEntity), this passes the FileEntity straight to the repository
        // without dispatching on its subtype.
        MemberEntity memberEntity = getMemberRepository().find(this, fileEntity);
        return (memberEntity != null);
    }

    public boolean contains(Identifier contentId) {
        Verify.argumentNotNull(contentId, "contentId");
        MemberEntity memberEntity = getMemberRepository().findByContentId(this, contentId);
        // True whenever the repository finds a member for this group with that content id.
        return (memberEntity != null) ? true : false;
    }

    public MemberEntity getMember(Identifier contentId) {
        Verify.argumentNotNull(contentId, "identifier");
        return getMemberRepository().findByContentId(this, contentId);
    }

    public MemberEntity getMember(DocumentEntity document) {
        Verify.argumentNotNull(document, "document");
        return getMemberRepository().find(this, document);
    }

    /**
     * A null or unsupported subtype yields null rather than an exception.
     */
    public MemberEntity getMember(FileEntity fileEntity) {
        if (fileEntity instanceof OsFileEntity) {
           return getMember((OsFileEntity) fileEntity);
        } else if (fileEntity instanceof EmailEntity) {
           return getMember((EmailEntity) fileEntity);
        }
        return null;
    }

    public MemberEntity getMember(OsFileEntity osFile) {
        Verify.argumentNotNull(osFile, "osFile");
        return getMemberRepository().find(this, osFile);
    }

    public MemberEntity getMember(EmailEntity email) {
        Verify.argumentNotNull(email, "email");
        return getMemberRepository().find(this, email);
    }

    public void removeContent(Identifier contentId) {
        Verify.argumentNotNull(contentId, "identifier");
        MemberEntity memberEntity = getMemberRepository().findByContentId(this, contentId);
        // Removing content that is not a member does nothing. Otherwise the member is only
        // registered for delete here.
        if (memberEntity != null) memberEntity.registerForDelete();
    }

    public void removeContent(DocumentEntity document) {
        Verify.argumentNotNull(document, "document");
        MemberEntity memberEntity = getMemberRepository().find(this, document);
        if (memberEntity != null) memberEntity.registerForDelete();
    }

    public void removeContent(OsFileEntity osFile) {
        Verify.argumentNotNull(osFile, "osFile");
        MemberEntity memberEntity = getMemberRepository().find(this, osFile);
        if (memberEntity != null) memberEntity.registerForDelete();
    }

    public void removeContent(EmailEntity email) {
        Verify.argumentNotNull(email, "email");
        MemberEntity memberEntity = getMemberRepository().find(this, email);
        if (memberEntity != null) memberEntity.registerForDelete();
    }

    public List getMembers() {
        return getMemberRepository().find(this);
    }

    public List getMemberContents() {
        List members = getMembers();
        // The empty case returns the repository's own list, while any other case returns a new
        // list. Callers cannot rely on getting a fresh copy.
        if (members.isEmpty()) return members;

        List contents = new ArrayList();
        Iterator memberIt = members.iterator();
        while (memberIt.hasNext()) {
            MemberEntity member = (MemberEntity) memberIt.next();
            // These asserts run only when assertions are enabled, so production code still reaches
            // the null check below.
            assert member != null;

            // Null contents are skipped and logged, so the result can be shorter than
            // getMembers(). For example, three members with one deleted document give two entries.
            Entity content = member.getContent();
            assert content == null ||
                   content instanceof DocumentEntity ||
                   content instanceof OsFileEntity ||
                   content instanceof EmailEntity;

            // It is possible to get a member-content that is null,
            // i.e. the content has been deleted from  the repository.
            if (content != null) {
                contents.add(content);
            } else {
                // This situation is unexpected, but we can continue.
                logger.error("Content removed without the Group knowing " + member.getId() + ".");
            }
        }

        return contents;
    }


    //
    // Variables.
    //
    protected EntityContext context;
    private static final Logger logger = Logger.getLogger(GroupEntityImpl.class);
}
