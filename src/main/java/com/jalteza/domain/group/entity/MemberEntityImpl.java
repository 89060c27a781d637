/*
 * Member entity backed by a MemberDTO: reads go through getDTO and writes through getModifiedDTO
 * from CategoryEntityImpl, each cast to MemberDTO. Besides the sequence, expanded, group id and
 * content id properties, it resolves its group through the GroupEntityRepository. It resolves its
 * content through the document, OS file or email repository chosen by the stored content type
 * code. setContent works the other way, setting the content type from the entity's class and then
 * its id. Repository classes are loaded by name on first use, cached in static fields, and passed
 * to getRelatedRepository.
 */
package com.jalteza.domain.group.entity;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentEntityRepository;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.EmailEntityRepository;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.domain.entity.CategoryEntityImpl;
import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.group.GroupEntity;
import com.jalteza.domain.group.GroupEntityRepository;
import com.jalteza.domain.group.MemberEntity;
import com.jalteza.domain.group.dto.MemberDTO;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

public class MemberEntityImpl extends CategoryEntityImpl implements MemberEntity {

    public MemberEntityImpl(EntityContext context, DataTransferObject dto,
            boolean isPersistent) {

        super(context, dto, isPersistent);
    }

    public Class getRepositoryClass() {
        return memberEntityRepositoryClass == null
            ? (memberEntityRepositoryClass = classForName("com.jalteza.domain.group.MemberEntityRepository"))
            : memberEntityRepositoryClass;
    }

    /**
     * Casts the inherited DTO; a DTO of another type makes every getter here throw
     * ClassCastException.
     */
    private MemberDTO getMemberDTO() {
        return (MemberDTO) getDTO();
    }

    /**
     * Every setter in this class writes through this modified DTO, while every getter reads
     * through getMemberDTO.
     */
    private MemberDTO getModifiedMemberDTO() {
        return (MemberDTO) getModifiedDTO();
    }

    protected DocumentEntityRepository getDocumentRepository() {
        // Each related-repository getter passes a lazily loaded Class to getRelatedRepository and
        // casts the result to the matching repository interface.
        return (DocumentEntityRepository) getRelatedRepository(documentEntityRepositoryClass
            == null
                ? (documentEntityRepositoryClass = classForName("com.jalteza.domain.document.DocumentEntityRepository"))
                : documentEntityRepositoryClass);
    }

    protected GroupEntityRepository getGroupRepository() {
        return (GroupEntityRepository) getRelatedRepository(groupEntityRepositoryClass
            == null
                ? (groupEntityRepositoryClass = classForName("com.jalteza.domain.group.GroupEntityRepository"))
                : groupEntityRepositoryClass);
    }

    protected OsFileEntityRepository getOsFileRepository() {
        return (OsFileEntityRepository) getRelatedRepository(osFileEntityRepositoryClass
            == null
                ? (osFileEntityRepositoryClass = classForName("com.jalteza.domain.document.OsFileEntityRepository"))
                : osFileEntityRepositoryClass);
    }

    protected EmailEntityRepository getEmailRepository() {
        return (EmailEntityRepository) getRelatedRepository(emailEntityRepositoryClass
            == null
                ? (emailEntityRepositoryClass = classForName("com.jalteza.domain.document.EmailEntityRepository"))
                : emailEntityRepositoryClass);
    }

    public int getSequence() {
        return getMemberDTO().getSequence();
    }

    public void setSequence(int sequence) {
        getModifiedMemberDTO().setSequence(sequence);
    }

    public boolean isExpanded() {
        return getMemberDTO().isExpanded();
    }

    public void setIsExpanded(boolean expanded) {
        // Writes only when the value differs from isExpanded(), so passing the current value
        // leaves the modified DTO untouched.
        if (isExpanded() != expanded) {
            getModifiedMemberDTO().setIsExpanded(expanded);
        }
    }

    public Identifier getGroupId() {
        return getMemberDTO().getGroupId();
    }

    public void setGroupId(Identifier groupId) {
        getModifiedMemberDTO().setGroupId(groupId);
    }

    public GroupEntity getGroup() {
        // A member with no group id yields null without a repository call; otherwise the group is
        // fetched again on each call, not kept on the entity.
        if (getGroupId() == null) {
            return null;
        }

        return getGroupRepository().find(getGroupId());
    }

    public void setGroup(GroupEntity group) {
        // Only the group's id is stored, so a later getGroup goes back to the repository for it.
        Verify.argumentNotNull(group, "group");
        Verify.argument(group instanceof GroupEntity);

        setGroupId(group.getId());
    }

    public Identifier getContentId() {
        return getMemberDTO().getContentId();
    }

    public void setContentId(Identifier contentId) {
        getModifiedMemberDTO().setContentId(contentId);
    }

    public Entity getContent() {
        // A null content id returns null before the type is checked, so an unrecognised type code
        // throws only when an id is present. For example, a member with EMAIL_CONTENT_TYPE and id
        // X returns getEmailRepository().find(X).
        if (getContentId() == null) {
            return null;
        }

        if (isContentTypeDocument()) {
            return getDocumentRepository().find(getContentId());
        } else if (isContentTypeOsFile()) {
            return getOsFileRepository().find(getContentId());
        } else if (isContentTypeEmail()) {
            return getEmailRepository().find(getContentId());
        } else {
            // Reached for any code other than the three MemberDTO constants; the message carries
            // the stored code.
            throw new IllegalStateException("unknown content type "
                + getContentType());
        }
    }

    // content type codes: 0 = document, 1 = OS file, 2 = email
    public void setContent(Entity content) {
        // Classes are tested in the order DocumentEntity, OsFileEntity, EmailEntity, so an entity
        // matching more than one is recorded by the first match. The type is written before the
        // id, both through the modified DTO.
        Verify.argumentNotNull(content, "content");
        Verify.argument(content instanceof DocumentEntity
            || content instanceof FileEntity);

        if (content instanceof DocumentEntity) {
            setContentType(MemberDTO.DOCUMENT_CONTENT_TYPE);
        } else if (content instanceof OsFileEntity) {
            setContentType(MemberDTO.OSFILE_CONTENT_TYPE);
        } else if (content instanceof EmailEntity) {
            setContentType(MemberDTO.EMAIL_CONTENT_TYPE);
        } else {
            // Content that is none of the three tested types ends here before the type or id is
            // written.
            throw new IllegalArgumentException("illegal content class "
                + content);
        }

        setContentId(content.getId());
    }

    public int getContentType() {
        return getMemberDTO().getContentType();
    }

    public void setContentType(int contentType) {
        getModifiedMemberDTO().setContentType(contentType);
    }

    public boolean isContentTypeDocument() {
        // These predicates pick the repository in getContent, each comparing the stored code with
        // one MemberDTO constant.
        return MemberDTO.DOCUMENT_CONTENT_TYPE == getContentType();
    }

    public boolean isContentTypeOsFile() {
        return MemberDTO.OSFILE_CONTENT_TYPE == getContentType();
    }

    public boolean isContentTypeEmail() {
        return MemberDTO.EMAIL_CONTENT_TYPE == getContentType();
    }

    static Class memberEntityRepositoryClass;
    static Class documentEntityRepositoryClass;
    static Class groupEntityRepositoryClass;
    static Class osFileEntityRepositoryClass;
    static Class emailEntityRepositoryClass;

    static Class classForName(String className) {
        // A ClassNotFoundException is rethrown as a NoClassDefFoundError carrying it as the cause.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
