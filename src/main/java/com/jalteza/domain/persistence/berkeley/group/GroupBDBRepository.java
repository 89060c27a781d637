/*
 * Connects the persistence base class to group records. It reports "group_store" as its store name
 * and returns four Class objects named by string. The lookup happens lazily: the first call to
 * each getter loads the class through loadClass and stores it in a static field, and any later
 * call on any instance reuses it.
 */
package com.jalteza.domain.persistence.berkeley.group;

import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.berkeley.BDBPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.berkeley.BDBPersistenceServiceImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;

public class GroupBDBRepository extends BDBPersistenceRepositoryImpl implements PersistenceRepository {
    private static final String GROUP_STORE = "group_store";

    /**
     * Both arguments go unchanged to the superclass constructor; the static caches are not touched
     * here.
     */
    public GroupBDBRepository(BDBPersistenceServiceImpl pService, SystemPreferenceManager sysPrefMgr) {
        super(pService, sysPrefMgr);
    }

    protected Class getDTOImplClass() {
        // Null marks a class that is not yet cached; a throwing load skips the assignment, so the
        // field stays null.
        if (groupDTOImplClass == null) {
            groupDTOImplClass = loadClass("com.jalteza.domain.group.dto.GroupDTOImpl");
        }
        return groupDTOImplClass;
    }
    public Class getDTOClass() {
        if (groupDTOClass == null) {
            groupDTOClass = loadClass("com.jalteza.domain.group.dto.GroupDTO");
        }

        return groupDTOClass;
    }




    protected String getStoreName() {
        return GROUP_STORE;
    }

    public Class getRegistrationKey() {
        if (groupDTORepositoryClass == null) {
            groupDTORepositoryClass = loadClass("com.jalteza.domain.group.dto.GroupDTORepository");
        }

        return groupDTORepositoryClass;
    }

    public Class getDTOFactoryClass() {
        if (groupDTOFactoryClass == null) {
            groupDTOFactoryClass = loadClass("com.jalteza.domain.group.dto.GroupDTOFactory");
        }

        return groupDTOFactoryClass;
    }

    static Class groupDTOImplClass;
    static Class groupDTOClass;
    static Class groupDTORepositoryClass;
    static Class groupDTOFactoryClass;


// Static methods ------------------------------------------------------------------------------------------------------------------------------------------------

    static Class loadClass (String name)
    {
        try {
            // The lookup also runs the named class's static initialisers the first time it
            // succeeds.
            return Class.forName (name);
        } catch (ClassNotFoundException exc) {
            // Turns the checked lookup failure into an unchecked error with the original attached
            // as its cause, so callers of the getters need not catch it.
            throw (NoClassDefFoundError) new NoClassDefFoundError ().initCause (exc);
        }
    }

}
