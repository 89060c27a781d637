package com.jalteza.domain.persistence.jdbc;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

import java.sql.Connection;

/**
 * JDBCConnectionService is the JDBC layer connection service.
 * 
 */
public interface JDBCConnectionService extends ManagedLifeCycle {
    /**
     * Obtains a raw Connection to the database partition with which this service is associated.
     * 
     * @return a database connection
     */
    public Connection getDatabaseServiceConnection();
    
    /**
     * Obtains a raw Connection to the database instance with which this service is associated.
     * 
     * @return a database connection
     */
    public Connection getDatabaseInstanceConnection();
    
    /**
     * Obtains the name of the database to which this connection service is connected.
     * 
     * @return the database name for this connection service
     */
    public String getDatabaseName();
}
