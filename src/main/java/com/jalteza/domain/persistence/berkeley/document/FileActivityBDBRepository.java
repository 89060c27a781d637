/*
 * Supplies the file-activity specifics to the Berkeley DB repository base: the store name
 * "file_activity_store" and the FileActivity DTO interface, implementation, registration key and
 * factory classes. Every class getter follows the same pattern of checking a static cache, calling
 * loadClass when it is null and returning the cached value. The constructor only forwards its
 * persistence service and preference manager to the superclass.
 */
package com.jalteza.domain.persistence.berkeley.document;

import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.berkeley.BDBPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.berkeley.BDBPersistenceServiceImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;

public class FileActivityBDBRepository extends BDBPersistenceRepositoryImpl implements PersistenceRepository {

    private static final String FILE_ACTIVITY_STORE = "file_activity_store";

    /**
     * Lazily filled caches for the four class getters, shared across instances because they are
     * static.
     */
    static Class dtoImplClass;

    static Class dtoClass;

    static Class registrationKeyClass;

    static Class dtoFactoryClass;

    public FileActivityBDBRepository(BDBPersistenceServiceImpl persistenceService, SystemPreferenceManager systemPreferenceManager) {
        super(persistenceService, systemPreferenceManager);
    }

    @Override
    protected Class getDTOImplClass() {
        return dtoImplClass == null
                ? dtoImplClass = loadClass("com.jalteza.domain.document.dto.FileActivityDTOImpl")
                : dtoImplClass;
    }

    @Override
    public Class getDTOClass() {
        return dtoClass == null
                ? dtoClass = loadClass("com.jalteza.domain.document.dto.FileActivityDTO")
                : dtoClass;
    }

    @Override
    protected String getStoreName() {
        return FILE_ACTIVITY_STORE;
    }

    @Override
    public Class getRegistrationKey() {
        return registrationKeyClass == null
                ? registrationKeyClass = loadClass("com.jalteza.domain.document.dto.FileActivityDTORepository")
                : registrationKeyClass;
    }

    @Override
    public Class getDTOFactoryClass() {
        return dtoFactoryClass == null
                ? dtoFactoryClass = loadClass("com.jalteza.domain.document.dto.FileActivityDTOFactory")
                : dtoFactoryClass;
    }

    static Class loadClass(String className) {
        try {
            try {
                // Class.forName loads and initializes the named class using the caller's class
                // loader.
                return Class.forName(className);
            } catch (final ClassNotFoundException e) {
                throw new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable t) {
            // Both the wrapped NoClassDefFoundError and any other throwable pass through here
            // unchanged, so callers see an Error instead of a checked exception.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
