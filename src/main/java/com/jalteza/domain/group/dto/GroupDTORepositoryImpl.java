/*
 * Implements the group DTO repository by giving its DTORepositoryImpl base a registration key and
 * a factory class, and by reporting a fixed component name. Each class is loaded by name once and
 * then cached in a static field. The repository and factory name each other, which links the two.
 */
package com.jalteza.domain.group.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTORepositoryImpl;

import org.apache.log4j.Logger;

public class GroupDTORepositoryImpl extends DTORepositoryImpl implements GroupDTORepository {

    static Class groupDTORepositoryClass;
    static Class groupDTOFactoryClass;

    private final static Logger logger = Logger.getLogger(GroupDTORepositoryImpl.class);

    private final static String REPOSITORY_NAME = "GroupDTORepository";

    private GroupDTO localGroup;

    /**
     * Initialization constructor.
     * @param context context to use in operation
     */
    public GroupDTORepositoryImpl(DTOContext context) {
        super(context);
    }

    /**
     * Registers under the GroupDTORepository interface, the same class that
     * GroupDTOFactoryImpl.getRepositoryClass names.
     */
    public Class getRegistrationKey() {
        return groupDTORepositoryClass == null ? (groupDTORepositoryClass = GroupDTOClasses.classForName("com.jalteza.domain.group.dto.GroupDTORepository")) : groupDTORepositoryClass;
    }

    public Class getFactoryClass() {
        // Points back to GroupDTOFactory, the key under which GroupDTOFactoryImpl registers
        // itself.
        return groupDTOFactoryClass == null ? (groupDTOFactoryClass = GroupDTOClasses.classForName("com.jalteza.domain.group.dto.GroupDTOFactory")) : groupDTOFactoryClass;
    }

    /**
     * Returns the name of this component.
     * @return name of component
     */
    public String getName() {
        return REPOSITORY_NAME;
    }

}
