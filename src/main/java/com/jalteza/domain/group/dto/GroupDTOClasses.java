package com.jalteza.domain.group.dto;

/**
 * Package-internal helper for loading classes by name.
 */
class GroupDTOClasses {

    /**
     * Helper method for Class.forName().
     * @param className fully qualified name of the class to load
     * @return loaded class
     */
    static Class classForName(String className) {
        // Turns the checked ClassNotFoundException into an unchecked error that keeps the cause.
        // Callers need no try block, and a missing class fails at first use.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Only static helpers; no instances.
     */
    private GroupDTOClasses() {
    }
    
}
