/*
 * Repository for OS file DTOs. It registers under the OsFileDTORepository interface and names
 * OsFileDTOFactory as its factory, mirroring OsFileDTOFactoryImpl.getRepositoryClass. It reports
 * the name "FileDTORepository". Class objects are looked up by name on first use and cached in
 * static fields.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOContext;

import org.apache.log4j.Logger;

public class OsFileDTORepositoryImpl extends FileDTORepositoryImpl implements OsFileDTORepository {
    private static final Logger logger;
    private static final String REPOSITORY_NAME = "FileDTORepository";
    static Class class$com$nextpage$domain$document$dto$OsFileDTORepositoryImpl;
    static Class class$com$nextpage$domain$document$dto$OsFileDTORepository;
    static Class class$com$nextpage$domain$document$dto$OsFileDTOFactory;

    public OsFileDTORepositoryImpl(DTOContext context) {
        super(context);
    }

    public Class getRegistrationKey() {
        return class$com$nextpage$domain$document$dto$OsFileDTORepository != null?class$com$nextpage$domain$document$dto$OsFileDTORepository:(class$com$nextpage$domain$document$dto$OsFileDTORepository = lookupClass("com.jalteza.domain.document.dto.OsFileDTORepository"));
    }

    public Class getFactoryClass() {
        return class$com$nextpage$domain$document$dto$OsFileDTOFactory != null?class$com$nextpage$domain$document$dto$OsFileDTOFactory:(class$com$nextpage$domain$document$dto$OsFileDTOFactory = lookupClass("com.jalteza.domain.document.dto.OsFileDTOFactory"));
    }

    /**
     * Returns the same text as REPOSITORY_NAME rather than a name of its own.
     */
    public String getName() {
        return "FileDTORepository";
    }

    static Class lookupClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    static {
        // Runs once when the class initializes and resolves this class's own Class by name for the
        // logger. Class.forName on a class the current thread is already initializing returns it
        // without waiting.
        logger = Logger.getLogger(class$com$nextpage$domain$document$dto$OsFileDTORepositoryImpl != null?class$com$nextpage$domain$document$dto$OsFileDTORepositoryImpl:(class$com$nextpage$domain$document$dto$OsFileDTORepositoryImpl = lookupClass("com.jalteza.domain.document.dto.OsFileDTORepositoryImpl")));
    }
}
