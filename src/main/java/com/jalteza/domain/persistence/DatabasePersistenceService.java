package com.jalteza.domain.persistence;

/**
 * This interface provides the contract for any non-file based persistence services. It is the
 * anchor point for service registration. A class implementing this contract must also inherit
 * functionality from another class providing the full implementation.
 */
public interface DatabasePersistenceService extends PersistenceService {
    
    /**
     * The name of the property key that governs the persistence service type.
     */
    public static final String DATABASE_TYPE_KEY = "DATABASE_TYPE_KEY";

    /**
     * Use in memory diff file based persistence. Implies the use of the file system over JDBC.
     */
    public static final String DATABASE_TYPE_MEMORY = "DATABASE_TYPE_MEMORY";

    /**
     * Use full time persistent JDBC connections.
     */
    public static final String DATABASE_TYPE_DISK = "DATABASE_TYPE_DISK";
}
