package com.jalteza.domain.identity.dto;

// Resolves classes by name, turning a missing class into a NoClassDefFoundError.
/*package protected*/ class IdentityDTOClassLookup
{
    /*package protected*/ static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            // NoClassDefFoundError is built without a cause and given one through initCause. The
            // cast is needed because initCause returns Throwable.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
        }
    }
}
