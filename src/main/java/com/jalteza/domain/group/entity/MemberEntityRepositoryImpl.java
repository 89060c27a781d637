/*
 * Repository for member entities that finds members by their own id, by group, by content id, or
 * by a group and content pair. Each search builds an EntityQuery on the stored context and runs it
 * with executeImmediate. The pair lookups push a content-id term after the group term, call
 * andFilterTerms, and accept at most one row, returning it or null. The Class values it reports
 * are loaded by name once and cached in static fields, and its four event hooks have empty bodies.
 */
package com.jalteza.domain.group.entity;

import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityRepositoryImpl;
import com.jalteza.domain.entity.query.EntityQuery;
import com.jalteza.domain.group.GroupEntity;
import com.jalteza.domain.group.MemberEntity;
import com.jalteza.domain.group.MemberEntityRepository;
import com.jalteza.domain.group.dto.MemberDTO;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.work.Workable;
import com.jalteza.util.CompositeException;
import com.jalteza.util.Verify;

import java.util.List;

import org.apache.log4j.Logger;

public class MemberEntityRepositoryImpl
        extends
          EntityRepositoryImpl
        implements
          MemberEntityRepository {

    private static final Logger logger = Logger.getLogger(MemberEntityRepositoryImpl.memberEntityRepositoryImplClass
        == null
            ? (memberEntityRepositoryImplClass = classForName("com.jalteza.domain.group.entity.MemberEntityRepositoryImpl"))
            : MemberEntityRepositoryImpl.memberEntityRepositoryImplClass);

    /**
     * Held so every EntityQuery built here uses the context passed to the constructor.
     */
    private final EntityContext context;

    public MemberEntityRepositoryImpl(EntityContext context) {
        super(context);
        this.context = context;
    }

    protected void fireEntityCreatedEvent(Workable work) {
    }

    protected void fireEntityChangedEvent(Workable work) {
    }

    protected void fireEntityDeletedEvent(Workable work) {
    }

    protected void fireRepositoryModifiedEvent(Workable work)
            throws CompositeException {
    }

    public Class getDTORepositoryClass() {
        return memberDTORepositoryClass == null
            ? (memberDTORepositoryClass = classForName("com.jalteza.domain.group.dto.MemberDTORepository"))
            : memberDTORepositoryClass;
    }

    public Class getFactoryClass() {
        return memberEntityFactoryClass == null
            ? (memberEntityFactoryClass = classForName("com.jalteza.domain.group.MemberEntityFactory"))
            : memberEntityFactoryClass;
    }

    public MemberEntity find(Identifier id) {
        // Delegates to the inherited findById and casts; a null result stays null.
        return (MemberEntity) findById(id);
    }

    public MemberEntity findByContentId(GroupEntity group, Identifier contentId) {
        // Both arguments go to Verify.argumentNotNull before the query is built; only
        // group.getId() is taken from the group.
        Verify.argumentNotNull(group, "group");
        Verify.argumentNotNull(contentId, "contentId");

        final Query q = new EntityQuery(context, MemberDTO.GROUP_ID, "=",
            group.getId());
        // The content-id term is pushed after the group term, then andFilterTerms is called to
        // combine the two before execution.
        q.pushFilterTerm(MemberDTO.CONTENT_ID, "=", contentId);
        q.andFilterTerms();

        List list = q.executeImmediate();
        // Verify.state is given the rule that a group holds a given content id at most once; a
        // single match is cast and returned, and no match gives null.
        Verify.state(list.isEmpty() || list.size() == 1);

        if (list.size() == 1) {
            return (MemberEntity) list.get(0);
        }

        return null;
    }

    public List findByContentId(Identifier contentId) {
        // Returns every member with this content id across all groups, as the raw list from the
        // query.
        Verify.argumentNotNull(contentId, "contentId");

        final Query q = new EntityQuery(context, MemberDTO.CONTENT_ID, "=",
            contentId);

        return q.executeImmediate();
    }

    public List find(GroupEntity group) {
        // Lists all members whose group id equals group.getId(), as the raw result list.
        Verify.argumentNotNull(group, "group");

        final Query q = new EntityQuery(context, MemberDTO.GROUP_ID, "=",
            group.getId());
        return q.executeImmediate();
    }

    public List find(Entity entity) {
        // Same query as findByContentId(Identifier), keyed on entity.getId(); the null check names
        // the argument "content".
        Verify.argumentNotNull(entity, "content");

        Query q = new EntityQuery(context, MemberDTO.CONTENT_ID, "=", entity
            .getId());
        return q.executeImmediate();
    }

    public MemberEntity find(GroupEntity group, Entity entity) {
        // Mirrors findByContentId(GroupEntity, Identifier) with the id taken from entity,
        // including the at-most-one rule and the null result on no match.
        Verify.argumentNotNull(group, "group");
        Verify.argumentNotNull(entity, "content");

        final Query q = new EntityQuery(context, MemberDTO.GROUP_ID, "=",
            group.getId());
        q.pushFilterTerm(MemberDTO.CONTENT_ID, "=", entity.getId());
        q.andFilterTerms();

        List list = q.executeImmediate();
        Verify.state(list.isEmpty() || list.size() == 1);

        if (list.size() == 1) {
            return (MemberEntity) list.get(0);
        }

        return null;
    }

    public Class getRegistrationKey() {
        // The key is the MemberEntityRepository interface, not this implementation class.
        return memberEntityRepositoryClass == null
            ? (memberEntityRepositoryClass = classForName("com.jalteza.domain.group.MemberEntityRepository"))
            : memberEntityRepositoryClass;
    }

    static Class memberEntityRepositoryImplClass;
    static Class memberDTORepositoryClass;
    static Class memberEntityFactoryClass;
    static Class memberEntityRepositoryClass;

    static Class classForName(String className) {
        // A ClassNotFoundException is rethrown as a NoClassDefFoundError carrying it as the cause.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
