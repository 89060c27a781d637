/*
 * Ties the persistence base class to footer records. It supplies the store name "footer_store" and
 * four Class objects looked up by name. Each getter checks its own static field, loads the class
 * once through loadClass, and returns the cached value from then on, so all instances share the
 * same four references.
 */
package com.jalteza.domain.persistence.berkeley.footer;

import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.berkeley.BDBPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.berkeley.BDBPersistenceServiceImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;

public class FooterBDBRepository extends BDBPersistenceRepositoryImpl implements PersistenceRepository {
    private static final String FOOTER_STORE = "footer_store";

    /**
     * Only forwards the service and preference manager to the superclass; this class keeps no
     * per-instance state.
     */
    public FooterBDBRepository(BDBPersistenceServiceImpl pService, SystemPreferenceManager sysPrefMgr) {
        super(pService, sysPrefMgr);
    }

    protected Class getDTOImplClass() {
        // The field is only assigned after a successful load, so a failed lookup leaves it null
        // and the next call tries again.
        if (footerDTOImplClass == null) {
            footerDTOImplClass = loadClass("com.jalteza.domain.footer.dto.FooterDTOImpl");
        }
        return footerDTOImplClass;
    }
    public Class getDTOClass() {
        if (footerDTOClass == null) {
            footerDTOClass = loadClass("com.jalteza.domain.footer.dto.FooterDTO");
        }

        return footerDTOClass;
    }




    protected String getStoreName() {
        return FOOTER_STORE;
    }

    public Class getRegistrationKey() {
        if (footerDTORepositoryClass == null) {
            footerDTORepositoryClass = loadClass("com.jalteza.domain.footer.dto.FooterDTORepository");
        }

        return footerDTORepositoryClass;
    }

    public Class getDTOFactoryClass() {
        if (footerDTOFactoryClass == null) {
            footerDTOFactoryClass = loadClass("com.jalteza.domain.footer.dto.FooterDTOFactory");
        }

        return footerDTOFactoryClass;
    }

    static Class footerDTOImplClass;
    static Class footerDTOClass;
    static Class footerDTORepositoryClass;
    static Class footerDTOFactoryClass;


// Static methods ------------------------------------------------------------------------------------------------------------------------------------------------

    static Class loadClass (String name)
    {
        try {
            // Uses the class loader of this class, so the named classes must be visible to it at
            // run time.
            return Class.forName (name);
        } catch (ClassNotFoundException exc) {
            // NoClassDefFoundError has no constructor that takes a cause, so initCause attaches it
            // and the cast restores the type for the throw.
            throw (NoClassDefFoundError) new NoClassDefFoundError ().initCause (exc);
        }
    }

}
