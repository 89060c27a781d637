/*
 * Creates group entities, either by wrapping a given DTO or by building a new non-persistent group
 * from a project or MRU DTO made by the group DTO factory. That DTO factory is fetched from the
 * base class on first use and then cached, so the label-based methods need the base class to
 * supply one by then. A bare create() yields a project group with a null label.
 */
package com.jalteza.domain.group.entity;

import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityFactoryImpl;
import com.jalteza.domain.group.GroupEntity;
import com.jalteza.domain.group.GroupEntityFactory;
import com.jalteza.domain.group.GroupEntityRepository;
import com.jalteza.domain.group.dto.GroupDTOFactory;
import com.jalteza.infrastructure.dto.DataTransferObject;

import org.apache.log4j.Logger;

public class GroupEntityFactoryImpl extends EntityFactoryImpl implements GroupEntityFactory
{
    /**
     * Constructor for our GroupEntity factory implementation.
     */
    public GroupEntityFactoryImpl(EntityContext context) {
        super(context);
    }

    //
    // Inherited from EntityFactoryImpl
    //
    public Class getDTOFactoryClass() { return GroupDTOFactory.class; }
    public Class getEntityClass() { return GroupEntity.class; }
    public Class getRepositoryClass() { return GroupEntityRepository.class; }
    public Class getRegistrationKey() { return GroupEntityFactory.class; }

    public void doStart() {
        //
        // Execute base class initialization. No required steps are implemented in this class.
        //
        super.doStart();
    }


    /**
     * On the first call this casts and stores the base class's DTO factory; later calls reuse the
     * stored reference.
     */
    private GroupDTOFactory getGroupDTOFactory() {
        if (dtoFactory == null) {
            dtoFactory = (GroupDTOFactory) getDTOFactory();
        }
        return dtoFactory;
    }

    //
    // GroupEntityFactory implementation.
    //

    public Entity create() {
        return createProject(null);
    }

    /**
     * The isPersistent flag is passed through unchanged, unlike the label-based methods, which
     * always pass false.
     */
    public Entity create(DataTransferObject dto, boolean isPersistent) {
        return new GroupEntityImpl(getContext(), dto, isPersistent);
    }

    public GroupEntity createProject(String label) {
        return new GroupEntityImpl(getContext(), getGroupDTOFactory().createProject(label), false);
    }

    public GroupEntity createMRU(String label) {
        return new GroupEntityImpl(getContext(), getGroupDTOFactory().createMRU(label), false);
    }


    //
    // Variables.
    //
    private GroupDTOFactory dtoFactory;
    private static final Logger logger = Logger.getLogger(GroupEntityFactoryImpl.class);
}
