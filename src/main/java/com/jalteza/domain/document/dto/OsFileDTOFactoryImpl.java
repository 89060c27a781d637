/*
 * Creates OsFileDTOImpl instances, giving each a key from the inherited createId. It also reports
 * the Class objects it is registered under and paired with: the OsFileDTOFactory interface, the
 * OsFileDTO type and the OsFileDTORepository. Each Class is resolved by name on first request and
 * cached in a static field.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.infrastructure.identifier.Identifier;

public class OsFileDTOFactoryImpl extends FileDTOFactoryImpl implements OsFileDTOFactory {
    static Class class$com$nextpage$domain$document$dto$OsFileDTOFactory;
    static Class class$com$nextpage$domain$document$dto$OsFileDTO;
    static Class class$com$nextpage$domain$document$dto$OsFileDTORepository;

    public OsFileDTOFactoryImpl(DTOContext context) {
        super(context);
    }

    /**
     * The first call fills the cache through lookupClass and later calls return the stored Class,
     * so a misspelt name fails only when this method first runs.
     */
    public Class getRegistrationKey() {
        return class$com$nextpage$domain$document$dto$OsFileDTOFactory != null ? class$com$nextpage$domain$document$dto$OsFileDTOFactory : (class$com$nextpage$domain$document$dto$OsFileDTOFactory = lookupClass("com.jalteza.domain.document.dto.OsFileDTOFactory"));
    }

    public Class getDTOClass() {
        return class$com$nextpage$domain$document$dto$OsFileDTO != null ? class$com$nextpage$domain$document$dto$OsFileDTO : (class$com$nextpage$domain$document$dto$OsFileDTO = lookupClass("com.jalteza.domain.document.dto.OsFileDTO"));
    }

    public Class getRepositoryClass() {
        return class$com$nextpage$domain$document$dto$OsFileDTORepository != null ? class$com$nextpage$domain$document$dto$OsFileDTORepository : (class$com$nextpage$domain$document$dto$OsFileDTORepository = lookupClass("com.jalteza.domain.document.dto.OsFileDTORepository"));
    }

    public OsFileDTO create(Identifier versionId, Identifier documentId, String uri, long timestamp) {
        return new OsFileDTOImpl(this.createId(), versionId, documentId, uri, timestamp);
    }

    /**
     * Uses the three-argument constructor, so no version or document identifier is set from here.
     */
    public OsFileDTO createUntrackedFile(String uri, long timestamp) {
        return new OsFileDTOImpl(this.createId(), uri, timestamp);
    }

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError with the original as its cause, so
     * callers of the getters need not declare a checked exception.
     */
    static Class lookupClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
