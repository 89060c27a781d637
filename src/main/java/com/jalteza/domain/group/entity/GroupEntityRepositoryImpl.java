/*
 * Repository for group entities that looks groups up by identifier, by label, or by category. Each
 * lookup builds an EntityQuery over the stored EntityContext and runs it at once with
 * executeImmediate. The Class values returned by getDTORepositoryClass, getFactoryClass and
 * getRegistrationKey are loaded by name on first use and kept in static fields. classForName turns
 * a missing class into a NoClassDefFoundError. The four event hooks are overridden with empty
 * bodies, so this repository raises no created, changed, deleted or modified events.
 */
package com.jalteza.domain.group.entity;

import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityRepositoryImpl;
import com.jalteza.domain.entity.query.EntityQuery;
import com.jalteza.domain.group.GroupEntity;
import com.jalteza.domain.group.GroupEntityRepository;
import com.jalteza.domain.group.dto.GroupDTO;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.work.Workable;
import com.jalteza.util.CompositeException;
import com.jalteza.util.Verify;

import java.util.List;

import org.apache.log4j.Logger;

public class GroupEntityRepositoryImpl
        extends
          EntityRepositoryImpl
        implements
          GroupEntityRepository {

    private static final Logger logger = Logger.getLogger(GroupEntityRepositoryImpl.groupEntityRepositoryImplClass
        == null
            ? (groupEntityRepositoryImplClass = classForName("com.jalteza.domain.group.entity.GroupEntityRepositoryImpl"))
            : GroupEntityRepositoryImpl.groupEntityRepositoryImplClass);

    /**
     * Held so every EntityQuery built here uses the context passed to the constructor.
     */
    private final EntityContext context;

    public GroupEntityRepositoryImpl(EntityContext context) {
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
        // The first call loads the class by name and stores it in the static field; later calls
        // return the stored Class without another lookup.
        return groupDTORepositoryClass == null
            ? (groupDTORepositoryClass = classForName("com.jalteza.domain.group.dto.GroupDTORepository"))
            : groupDTORepositoryClass;
    }

    public Class getFactoryClass() {
        return groupEntityFactoryClass == null
            ? (groupEntityFactoryClass = classForName("com.jalteza.domain.group.GroupEntityFactory"))
            : groupEntityFactoryClass;
    }

    public GroupEntity find(Identifier id) {
        // Delegates to the inherited findById and casts the result; a null from findById passes
        // through the cast as null.
        return (GroupEntity) findById(id);
    }

    public GroupEntity find(String label) {
        // Verify.argumentNotNull is given the label before any query is built.
        Verify.argumentNotNull(label, "label");

        final Query q = new EntityQuery(context, GroupDTO.LABEL, "=", label);
        List list = q.executeImmediate();

        // Labels are not checked for uniqueness here: when several groups share a label, the first
        // element of the result list is returned, and an empty list gives null.
        if (list.size() == 0) {
            return null;
        }

        return (GroupEntity) list.get(0);
    }

    public List findProjects() {

        // Matches GroupDTO.CATEGORY against the literal "PROJECT" and returns the raw result list,
        // possibly empty, without casting its elements.
        Query q = new EntityQuery(context, GroupDTO.CATEGORY, "=",
            "PROJECT");

        return q.executeImmediate();
    }

    public GroupEntity findMRU() {

        Query q = new EntityQuery(context, GroupDTO.CATEGORY, "=",
            "MRU");

        List list = q.executeImmediate();
        // Unlike find(String), this lookup passes Verify.state the rule that at most one group
        // carries the "MRU" category; zero matches give null.
        Verify
            .state(list.size() == 0 || list.size() == 1);

        if (list.size() == 0) {
            return null;
        } else {
            return (GroupEntity) list.get(0);
        }
    }

    public Class getRegistrationKey() {
        // The key is the GroupEntityRepository interface, not this implementation class.
        return groupEntityRepositoryClass == null
            ? (groupEntityRepositoryClass = classForName("com.jalteza.domain.group.GroupEntityRepository"))
            : groupEntityRepositoryClass;
    }

    static Class groupEntityRepositoryImplClass;
    static Class groupDTORepositoryClass;
    static Class groupEntityFactoryClass;
    static Class groupEntityRepositoryClass;

    /**
     * Shared by every lazy class lookup in this class; a ClassNotFoundException becomes a
     * NoClassDefFoundError with the original exception as its cause, so callers need no
     * checked-exception handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
