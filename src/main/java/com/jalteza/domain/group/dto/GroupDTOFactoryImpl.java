/*
 * Supplies the group DTO classes to its DTOFactoryImpl base and builds new GroupDTOImpl instances,
 * each with a fresh identifier and a fixed category. Each class is loaded by name on first request
 * and then cached in a static field.
 */
package com.jalteza.domain.group.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTOFactoryImpl;

public class GroupDTOFactoryImpl extends DTOFactoryImpl implements GroupDTOFactory {

    /**
     * Filled lazily and shared by getDTOFactoryClass and getRegistrationKey, so both methods
     * return the same Class.
     */
    static Class groupDTOFactoryClass;
    static Class groupDTORepositoryClass;
    static Class groupDTOClass;

    /**
     * Initialization constructor.
     * @param context context to use in operation
     */
    public GroupDTOFactoryImpl(DTOContext context) {
        super(context);
    }

    public Class getDTOFactoryClass() {
        // Loads the class on the first call only; if it is not found, GroupDTOClasses raises
        // NoClassDefFoundError with the ClassNotFoundException as its cause.
        return groupDTOFactoryClass == null ? (groupDTOFactoryClass = GroupDTOClasses.classForName("com.jalteza.domain.group.dto.GroupDTOFactory")) : groupDTOFactoryClass;
    }

    public Class getRepositoryClass() {
        return groupDTORepositoryClass == null ? (groupDTORepositoryClass = GroupDTOClasses.classForName("com.jalteza.domain.group.dto.GroupDTORepository")) : groupDTORepositoryClass;
    }

    /**
     * Registers this factory under the GroupDTOFactory interface, the same class that
     * getDTOFactoryClass returns.
     */
    public Class getRegistrationKey() {
        return groupDTOFactoryClass == null ? (groupDTOFactoryClass = GroupDTOClasses.classForName("com.jalteza.domain.group.dto.GroupDTOFactory")) : groupDTOFactoryClass;
    }

    public Class getDTOClass() {
        return groupDTOClass == null ? (groupDTOClass = GroupDTOClasses.classForName("com.jalteza.domain.group.dto.GroupDTO")) : groupDTOClass;
    }

    /**
     * Returns a new group for the given label.
     */
    public GroupDTO createProject(String label) {
        // createId comes from the base class; the label becomes the title and CATEGORY_PROJECT the
        // category.
        return new GroupDTOImpl(createId(), label, GroupDTO.CATEGORY_PROJECT);
    }

    /**
     * Returns a new mru for the given label.
     */
    public GroupDTO createMRU(String label) {
        return new GroupDTOImpl(createId(), label, GroupDTO.CATEGORY_MRU);
    }

}
