/*
 * Adapts the persistence base class to identity records. It names the store "identity_store" and
 * lazily resolves four Class objects by name, each cached in a static field after its first
 * successful load through loadClass. Unlike the sibling repositories, it also reports a collection
 * of unconstrained field descriptors, which here holds just the e-mail field.
 */
package com.jalteza.domain.persistence.berkeley.identity;

import com.jalteza.domain.identity.dto.IdentityDTO;
import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.berkeley.BDBPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.berkeley.BDBPersistenceServiceImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;

import java.util.ArrayList;
import java.util.Collection;

public class IdentityBDBRepository extends BDBPersistenceRepositoryImpl implements PersistenceRepository {
    private static final String IDENTITY_STORE = "identity_store";

    /**
     * Passes its arguments on to the superclass; the class caches are static and are filled later.
     */
    public IdentityBDBRepository(BDBPersistenceServiceImpl pService, SystemPreferenceManager sysPrefMgr) {
        super(pService, sysPrefMgr);
    }

    protected Class getDTOImplClass() {
        // Stays null until a load succeeds, so an exception from loadClass leaves the next call
        // free to try again.
        if (identityDTOImplClass == null) {
            identityDTOImplClass = loadClass("com.jalteza.domain.identity.dto.IdentityDTOImpl");
        }
        return identityDTOImplClass;
    }
    public Class getDTOClass() {
        if (identityDTOClass == null) {
            identityDTOClass = loadClass("com.jalteza.domain.identity.dto.IdentityDTO");
        }

        return identityDTOClass;
    }




    protected String getStoreName() {
        return IDENTITY_STORE;
    }

    public Class getRegistrationKey() {
        if (identityDTORepositoryClass == null) {
            identityDTORepositoryClass = loadClass("com.jalteza.domain.identity.dto.IdentityDTORepository");
        }

        return identityDTORepositoryClass;
    }

    public Class getDTOFactoryClass() {
        if (identityDTOFactoryClass == null) {
            identityDTOFactoryClass = loadClass("com.jalteza.domain.identity.dto.IdentityDTOFactory");
        }

        return identityDTOFactoryClass;
    }

    /**
     * Builds a new one-element list on each call, so a caller that changes the returned collection
     * does not affect what later calls return.
     */
    protected Collection getUnconstrainedFieldDescriptors()
    {
        // the e-mail field is the only unconstrained one
        ArrayList defResult = new ArrayList ();
        // IdentityDTO is imported directly, so this constant is bound at compile time rather than
        // by the name-based loading the getters use.
        defResult.add (IdentityDTO.EMAIL);
        return defResult;
    }



    static Class identityDTOImplClass;
    static Class identityDTOClass;
    static Class identityDTORepositoryClass;
    static Class identityDTOFactoryClass;


// Static methods ------------------------------------------------------------------------------------------------------------------------------------------------

    static Class loadClass (String name)
    {
        try {
            // The lookup uses the loader that defined this class and initialises the named class
            // on first success.
            return Class.forName (name);
        } catch (ClassNotFoundException exc) {
            // The checked exception becomes an unchecked error that keeps it as the cause, so none
            // of the getters declare a throws clause.
            throw (NoClassDefFoundError) new NoClassDefFoundError ().initCause (exc);
        }
    }

}
