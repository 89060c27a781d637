package com.jalteza.domain.persistence.jdbc;

import com.jalteza.domain.persistence.DatabasePersistenceService;
import com.jalteza.domain.persistence.PersistenceException;
import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.jdbc.helper.JDBCThreadLocalConnection;
import com.jalteza.domain.persistence.jdbc.pool.JDBCConnectionPool;
import com.jalteza.domain.persistence.jdbc.query.JDBCQueryExecutor;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.domain.persistence.query.ResultSet;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.infrastructure.profile.TimeProfileLog;
import com.jalteza.infrastructure.profile.TimeProfileLogFactory;
import com.jalteza.util.Verify;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * JDBC DatabasePersistenceService implementation.
 * Access and persist objects in a JDBC based database.
 */
public class JDBCPersistenceServiceImpl extends ManagedLifeCycleImpl implements DatabasePersistenceService
{
    public JDBCPersistenceServiceImpl(SystemPreferenceManager systemPreferenceManager,
                                      JDBCConnectionService connectionService)
    {
        // Verify arguments
        Verify.argumentNotNull(systemPreferenceManager, "systemPreferenceManager");
        Verify.argumentNotNull(connectionService, "connectionService");

        // Set systemPreferenceManager
        this.systemPreferenceManager = systemPreferenceManager;

        // Set connectionPool
        this.connectionPool = new JDBCConnectionPool(connectionService);
    }

    public void registerRepository(PersistenceRepository persistenceRepository)
    {
        // Verify arguments
        Verify.argumentNotNull(persistenceRepository, "persistenceRepository");

        // Add to Map, keyed by DTO class
        repositories.put(persistenceRepository.getDTOClass(), persistenceRepository);
    }

    /**
     * An unregistered class fails through Verify.argument instead of returning null.
     */
    public PersistenceRepository getRepository(Class repositoryDTOClass)
    {
        // Declare persistenceRepository
        PersistenceRepository persistenceRepository;

        // Check arguments
        Verify.argumentNotNull(repositoryDTOClass, "repositoryDTOClass");

        // Get repository from Map
        persistenceRepository = (PersistenceRepository)repositories.get(repositoryDTOClass);

        // Verify something was found in the Map
        Verify.argument(persistenceRepository != null,
            "Request for unregistered repository corresponding to: " + repositoryDTOClass);

        return persistenceRepository;
    }

    public Collection getRepositories()
    {
        // A view over the map values, so repositories registered later also appear in it.
        return repositories.values();
    }

    public JDBCConnectionPool getConnectionPool()
    {
        return connectionPool;
    }

    private final static Logger logger = Logger
        .getLogger(JDBCPersistenceServiceImpl.class);
    private final static TimeProfileLog timeProfileLogger = TimeProfileLogFactory
        .getLog(JDBCPersistenceServiceImpl.class);
    /**
     * Keyed by DTO class. Registering a second repository for the same class replaces the first.
     */
    private final Map repositories = new HashMap<>();
    private final PreferenceManager systemPreferenceManager;
    private final JDBCConnectionPool connectionPool;

    /**
     * Indicates the interface to register with the services container.
     *
     * @return The class object of the interface to register the service under.
     */
    public Class getRegistrationKey()
    {
        // Return result
        return DatabasePersistenceService.class;
    }


    /**
     * Execute a query specified by the query descriptor argument
     */
    public ResultSet executeQuery(Query queryDescriptor)
    {
        // Declare resultSet
        ResultSet resultSet;

        // Check arguments
        Verify.state(this.isOperational(), "JDBC Persistence Service is not operational.");
        // Unlike executeImmediate, this also requires the service to be operational.
        Verify.argumentNotNull(queryDescriptor, "queryDescriptor");

        // Create executor
        JDBCQueryExecutor jdbcQueryExecutor = new JDBCQueryExecutor(this, queryDescriptor);

        // Execute query
        resultSet = jdbcQueryExecutor.executeQuery();

        // Return result
        return resultSet;
    }

    /**
     * Disable constraint verification for the current transaction
     */
    public void disableConstraintVerification()
    {
        // No-op for JDBC
    }

    /**
     * Enable constraint verification for the current transaction if one is available
     */
    public void enableConstraintVerification()
    {
        // No-op for JDBC
    }

    /**
     * Start a transaction state if one is not currently active
     */
    public void beginTransactionState()
        throws PersistenceException
    {
        // The connection stored in the thread-local is what marks a transaction as open. A second
        // begin on the same thread reuses it and takes no further connection from the pool.
        Connection conn = (Connection)JDBCThreadLocalConnection.get(null);
        if (conn == null)
        {
            // Get a connection and assign it
            conn = connectionPool.getConnection();
            // The pool may return null rather than throw, so an empty pool surfaces here as a
            // PersistenceException.
            if (conn == null)
                throw new PersistenceException("No JDBC connection available");

            // 1. Set autoCommit to false
            try
            {
                // Auto-commit is switched off before the connection is stored for the thread. If
                // this fails, nothing is stored and isTransactionActive stays false.
                conn.setAutoCommit(false);
            }
            catch (SQLException e)
            {
                connectionPool.releaseConnection(conn);
                throw new PersistenceException("Unable to set the connection autocommit property to false", e);
            }

            // 2. Assign the connection to the thread local variable
            JDBCThreadLocalConnection.set(conn, null);
        }
    }

    /**
     * Commit the current transaction state or throw an exception
     */
    public void commitTransactionState()
        throws PersistenceException
    {
        // Commit needs a connection stored by beginTransactionState on this same thread. Without
        // one it throws rather than doing nothing.
        Connection conn = (Connection)JDBCThreadLocalConnection.get(null);
        if (conn != null)
        {
            // The finally blocks run even when the commit fails. The thread-local is cleared
            // first, auto-commit is restored next, and the innermost finally always returns the
            // connection to the pool.
            try {
                // 1. Commit the connection
                conn.commit();
            } catch (SQLException e) {
                throw new PersistenceException("Unable to commit a connection", e);
            } finally {
                // 2. Release this thread from holding a connection
                JDBCThreadLocalConnection.set(null, null);

                // 3. Restore the autoCommit to true
                try {
                    // Auto-commit goes back to true before the connection returns to the pool, so
                    // the next borrower does not inherit a manual-commit connection.
                    conn.setAutoCommit(true);
                } catch (Exception e) {
                    throw new PersistenceException(
                            "Unable to set the connection autocommit property to true", e);
                } finally {
                    // 4. Release the connection from the connection pool
                    connectionPool.releaseConnection(conn);
                }
            }
        }
        else
            throw new PersistenceException("No connection exists");
    }

    /**
     * Abort the current transaction state or throw an exception
     */
    public void abortTransactionState()
        throws PersistenceException
    {
        Connection conn = (Connection)JDBCThreadLocalConnection.get(null);
        if (conn != null)
        {
            // Same cleanup order as commitTransactionState. The rollback's outcome does not affect
            // clearing the thread-local or releasing the connection.
            try {
                // 1. Roll back the connection
                conn.rollback();
            } catch (SQLException e) {
                throw new PersistenceException("Unable to rollback a connection", e);
            } finally {
                // 2. Release this thread from holding a connection
                JDBCThreadLocalConnection.set(null, null);

                // 3. Restore the autoCommit to true
                try {
                    conn.setAutoCommit(true);
                } catch (Exception e) {
                    throw new PersistenceException(
                            "Unable to set the connection autocommit property to true", e);
                } finally {
                    // 4. Release the connection from the connection pool
                    connectionPool.releaseConnection(conn);
                }
            }
        }
        else
            throw new PersistenceException("No connection exists");
    }

    /**
     * cause a checkpoint if the implementation needs and supports it
     */
    public void checkpoint() throws PersistenceException
    {
        // No-op for JDBC
    }

    /**
     * Safely determine if a transaction is currently active
     */
    public boolean isTransactionActive()
    {
        // Determine state
        Connection conn = (Connection)JDBCThreadLocalConnection.get(null);
        // This only tests whether this thread holds a connection. It makes no call to the
        // database.
        if (conn != null)
            return true;
        else
            return false;
    }

    /**
     * Unlike executeQuery, this makes no operational-state check before running.
     */
    public List executeImmediate(Query queryDescriptor)
    {
        // Verify arguments
        Verify.argumentNotNull(queryDescriptor, "queryDescriptor");

        // Create executor
        JDBCQueryExecutor executor = new JDBCQueryExecutor(this, queryDescriptor);

        // Execute
        List queryResult = executor.executeImmediate();

        // Return result
        return queryResult;
    }
}
