package com.jalteza.domain.document.dto;

// Holds the lazily looked-up classes used by the RelatedVersionDTO field descriptors.
class RelatedVersionDTOClasses {
    /**
     * These stay null until a descriptor initializer first needs them.
     */
    static Class class$com$nextpage$domain$document$dto$DocumentDTO;
    static Class class$com$nextpage$domain$document$dto$VersionDTO;

    /**
     * A missing class is raised as NoClassDefFoundError, with the ClassNotFoundException as its
     * cause.
     */
    static Class lookupClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
