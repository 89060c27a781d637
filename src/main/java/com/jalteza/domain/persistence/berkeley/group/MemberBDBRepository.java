/*
 * Links the persistence base class to member records, which share the group package. The store is
 * named "member_store", and four Class objects are resolved by fully qualified name. Each one is
 * loaded on demand through loadClass and cached in a static field, so the cost of a lookup is paid
 * once and then shared by all instances.
 */
package com.jalteza.domain.persistence.berkeley.group;

import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.berkeley.BDBPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.berkeley.BDBPersistenceServiceImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;

public class MemberBDBRepository extends BDBPersistenceRepositoryImpl implements PersistenceRepository {
    private static final String MEMBER_STORE = "member_store";

    /**
     * Forwards its collaborators to the superclass and adds no state of its own.
     */
    public MemberBDBRepository(BDBPersistenceServiceImpl pService, SystemPreferenceManager sysPrefMgr) {
        super(pService, sysPrefMgr);
    }

    protected Class getDTOImplClass() {
        // Loads only while the cache is null; once set, the field is returned without any further
        // lookup.
        if (memberDTOImplClass == null) {
            memberDTOImplClass = loadClass("com.jalteza.domain.group.dto.MemberDTOImpl");
        }
        return memberDTOImplClass;
    }
    public Class getDTOClass() {
        if (memberDTOClass == null) {
            memberDTOClass = loadClass("com.jalteza.domain.group.dto.MemberDTO");
        }

        return memberDTOClass;
    }




    protected String getStoreName() {
        return MEMBER_STORE;
    }

    /**
     * The key is itself a loaded Class, the one named MemberDTORepository, cached the same way as
     * the other three.
     */
    public Class getRegistrationKey() {
        if (memberDTORepositoryClass == null) {
            memberDTORepositoryClass = loadClass("com.jalteza.domain.group.dto.MemberDTORepository");
        }

        return memberDTORepositoryClass;
    }

    public Class getDTOFactoryClass() {
        if (memberDTOFactoryClass == null) {
            memberDTOFactoryClass = loadClass("com.jalteza.domain.group.dto.MemberDTOFactory");
        }

        return memberDTOFactoryClass;
    }

    static Class memberDTOImplClass;
    static Class memberDTOClass;
    static Class memberDTORepositoryClass;
    static Class memberDTOFactoryClass;


// Static methods ------------------------------------------------------------------------------------------------------------------------------------------------

    static Class loadClass (String name)
    {
        try {
            // The name is resolved with the defining loader of this class.
            return Class.forName (name);
        } catch (ClassNotFoundException exc) {
            // A missing class surfaces as an unchecked NoClassDefFoundError that carries the
            // ClassNotFoundException as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError ().initCause (exc);
        }
    }

}
