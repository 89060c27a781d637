/*
 * Binds the persistence base class to machine records. It answers with the store name
 * "machine_store" and with four Class objects found by fully qualified name. Each Class is loaded
 * through loadClass on its first request and then kept in a static field, so every instance shares
 * one cached copy and later calls skip the lookup.
 */
package com.jalteza.domain.persistence.berkeley.environment;

import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.berkeley.BDBPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.berkeley.BDBPersistenceServiceImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;

public class MachineBDBRepository extends BDBPersistenceRepositoryImpl implements PersistenceRepository {
    private static final String MACHINE_STORE = "machine_store";

    /**
     * Hands both collaborators straight to the superclass; nothing else is set here, because the
     * cached classes are static.
     */
    public MachineBDBRepository(BDBPersistenceServiceImpl pService, SystemPreferenceManager sysPrefMgr) {
        super(pService, sysPrefMgr);
    }

    protected Class getDTOImplClass() {
        // A null field means the class is not loaded yet, or that an earlier load threw; in either
        // case the lookup runs again.
        if (machineDTOImplClass == null) {
            machineDTOImplClass = loadClass("com.jalteza.domain.identity.dto.MachineDTOImpl");
        }
        return machineDTOImplClass;
    }
    public Class getDTOClass() {
        if (machineDTOClass == null) {
            machineDTOClass = loadClass("com.jalteza.domain.identity.dto.MachineDTO");
        }

        return machineDTOClass;
    }




    protected String getStoreName() {
        return MACHINE_STORE;
    }

    public Class getRegistrationKey() {
        if (machineDTORepositoryClass == null) {
            machineDTORepositoryClass = loadClass("com.jalteza.domain.identity.dto.MachineDTORepository");
        }

        return machineDTORepositoryClass;
    }

    public Class getDTOFactoryClass() {
        if (machineDTOFactoryClass == null) {
            machineDTOFactoryClass = loadClass("com.jalteza.domain.identity.dto.MachineDTOFactory");
        }

        return machineDTOFactoryClass;
    }

    static Class machineDTOImplClass;
    static Class machineDTOClass;
    static Class machineDTORepositoryClass;
    static Class machineDTOFactoryClass;


// Static methods ------------------------------------------------------------------------------------------------------------------------------------------------

    static Class loadClass (String name)
    {
        try {
            // Class.forName resolves the name through the loader that defined this class, and
            // initialises the class on first use.
            return Class.forName (name);
        } catch (ClassNotFoundException exc) {
            // Rewraps the checked exception as an unchecked error that keeps it as the cause, so
            // the getters need no throws clause.
            throw (NoClassDefFoundError) new NoClassDefFoundError ().initCause (exc);
        }
    }

}
