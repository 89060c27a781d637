/*
 * Looks up a container-managed JDBC DataSource through JNDI when the service starts, then hands
 * out connections from it. doStart must run before getDatabaseInstanceConnection, because
 * dataSource stays null until the lookup succeeds. A failed lookup and a failed connection request
 * both surface as PersistenceFailureException, naming the JNDI path and keeping the original
 * exception as the cause.
 */
package com.jalteza.domain.persistence.jdbc.connection;

import com.jalteza.domain.persistence.PersistenceFailureException;
import com.jalteza.domain.persistence.jdbc.JDBCConnectionService;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.util.Verify;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class JDBCConnectionServiceImpl extends ManagedLifeCycleImpl implements JDBCConnectionService
{
    private static Logger logger = Logger.getLogger(JDBCConnectionServiceImpl.class);

    /**
     * Appears only in the failure messages, after the JNDI name and the subcontext.
     */
    public static final String dbDriver = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
    public static final String dbJNDIInitialSubcontext = "java:comp/env";
    /**
     * Resolved relative to the subcontext above, so the full name looked up is
     * java:comp/env/jdbc/chrome.
     */
    public static final String dbJNDIName = "jdbc/chrome";

    private DataSource dataSource;

    /**
     * The key is the service interface, not this implementation class.
     */
    public Class getRegistrationKey()
    {
        return JDBCConnectionService.class;
    }

    protected void doStart()
    {
        super.doStart();

        try{
            Context initCtx = new InitialContext();
            Context envCtx = (Context) initCtx.lookup(dbJNDIInitialSubcontext);

            // A lookup that yields null instead of throwing is caught by the state check after the
            // try block.
            dataSource = (DataSource) envCtx.lookup(dbJNDIName);
        }catch( NamingException ex ){
            // Produces a message such as "Unable to find JDBC data source: jdbc/chrome
            // [java:comp/env (driver class)]", with the NamingException as cause.
            throw new PersistenceFailureException("Unable to find JDBC data source: "
                                                  + dbJNDIName
                                                  + " ["
                                                  + dbJNDIInitialSubcontext
                                                  + " ("
                                                  + dbDriver
                                                  + ")]", ex);
        }
        Verify.state(dataSource != null, "NULL jdbc data source for " + dbJNDIName);
    }

    public Connection getDatabaseServiceConnection()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a Connection to the database instance, obtained
     * from the container data source.
     * @return Connection a jdbc connection
     */
    public Connection getDatabaseInstanceConnection()
    {
        // dataSource is assigned only in doStart, so the call is refused unless the life cycle
        // reports the service operational.
        Verify.state(isOperational());
        try{
            // Each call asks the data source for a Connection and nothing here closes it, so the
            // caller owns it and must release it.
            return dataSource.getConnection();
        }catch( SQLException ex ){
            throw new PersistenceFailureException("Unable to create JDBC connection: "
                                                  + dbJNDIName
                                                  + " ["
                                                  + dbJNDIInitialSubcontext
                                                  + " ("
                                                  + dbDriver
                                                  + ")]", ex);
        }
    }

    /**
     * return the database name.
     * @return the JNDI name of the data source
     */
    public String getDatabaseName()
    {
        return dbJNDIName;
    }
}
