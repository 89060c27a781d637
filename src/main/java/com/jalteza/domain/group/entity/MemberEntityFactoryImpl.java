/*
 * Factory for member entities, each built from a group id, a content type code, a content id and a
 * position. Every create variant wraps a DTO in a new MemberEntityImpl bound to the factory's
 * context. The DTO comes either from the caller or from the MemberDTOFactory, which is fetched
 * from the inherited getDTOFactory on first use and cached. The Class values reported for the DTO
 * factory, entity, repository and registration key are loaded by name once and kept in static
 * fields.
 */
package com.jalteza.domain.group.entity;

import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityFactoryImpl;
import com.jalteza.domain.entity.EntityUtils;
import com.jalteza.domain.group.MemberEntity;
import com.jalteza.domain.group.MemberEntityFactory;
import com.jalteza.domain.group.dto.MemberDTOFactory;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;

import org.apache.log4j.Logger;

public class MemberEntityFactoryImpl
        extends
          EntityFactoryImpl
        implements
          MemberEntityFactory {

    private static final Logger logger = Logger.getLogger(MemberEntityFactoryImpl.memberEntityFactoryImplClass
        == null
            ? (memberEntityFactoryImplClass = classForName("com.jalteza.domain.group.entity.MemberEntityFactoryImpl"))
            : MemberEntityFactoryImpl.memberEntityFactoryImplClass);

    /**
     * Both fields start null and are filled lazily by their private getters; nothing else in this
     * class reads or writes them.
     */
    private MemberDTOFactory dtoFactory;
    private EntityUtils entityUtils;

    public MemberEntityFactoryImpl(EntityContext context) {
        super(context);
    }

    public void doStart() {
        super.doStart();
    }

    private MemberDTOFactory getMemberDTOFactory() {
        // Looked up on first call rather than in the constructor; the cast throws
        // ClassCastException if the inherited lookup returns something other than a
        // MemberDTOFactory.
        if (dtoFactory == null)
            dtoFactory = (MemberDTOFactory) getDTOFactory();

        return dtoFactory;
    }

    private EntityUtils getEntityUtils() {
        // Built once per factory over the context from getContext and reused on later calls.
        if (entityUtils == null)
            entityUtils = new EntityUtils(getContext());

        return entityUtils;
    }

    public Class getDTOFactoryClass() {
        // Loaded by name on the first call and cached in the static field, the same pattern as the
        // other Class getters here.
        return memberDTOFactoryClass == null
            ? (memberDTOFactoryClass = classForName("com.jalteza.domain.group.dto.MemberDTOFactory"))
            : memberDTOFactoryClass;
    }

    public Class getEntityClass() {
        return memberEntityClass == null
            ? (memberEntityClass = classForName("com.jalteza.domain.group.MemberEntity"))
            : memberEntityClass;
    }

    public Class getRepositoryClass() {
        return memberEntityRepositoryClass == null
            ? (memberEntityRepositoryClass = classForName("com.jalteza.domain.group.MemberEntityRepository"))
            : memberEntityRepositoryClass;
    }

    /**
     * New entity over an empty member DTO, passing false as the third constructor argument.
     * create(dto, isPersistent) forwards the caller's flag instead.
     */
    public Entity create() {
        return new MemberEntityImpl(getContext(), getMemberDTOFactory()
            .create(), false);
    }

    public Entity create(DataTransferObject dto, boolean isPersistent) {
        // No check is made on dto; it must be a MemberDTO, since MemberEntityImpl casts getDTO()
        // and getModifiedDTO() to that type on every property access.
        return new MemberEntityImpl(getContext(), dto, isPersistent);
    }

    public MemberEntity create(Identifier groupId, int contentType,
            Identifier contentId) {
        // Defaults the position to 0, so create(g, t, c) builds the same DTO as create(g, t, c,
        // 0).
        return create(groupId, contentType, contentId, 0);
    }

    /**
     * The four values go unchanged to MemberDTOFactory.create, and the entity gets false as its
     * persistence flag, as the no-argument create does.
     */
    public MemberEntity create(Identifier groupId, int contentType,
            Identifier contentId, int position) {
        // initialize the dto

        return new MemberEntityImpl(getContext(),
            getMemberDTOFactory().create(
                groupId,
                contentType,
                contentId,
                position),
            false);
    }

    public Class getRegistrationKey() {
        // The registration key is the MemberEntityFactory interface, not this implementation
        // class.
        return memberEntityFactoryClass == null
            ? (memberEntityFactoryClass = classForName("com.jalteza.domain.group.MemberEntityFactory"))
            : memberEntityFactoryClass;
    }

    static Class memberEntityFactoryImplClass;
    static Class memberDTOFactoryClass;
    static Class memberEntityClass;
    static Class memberEntityRepositoryClass;
    static Class memberEntityFactoryClass;

    static Class classForName(String className) {
        // A ClassNotFoundException is rethrown as a NoClassDefFoundError carrying it as the cause.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
