package com.jalteza.domain.persistence.jdbc.tablecreator;

import com.jalteza.domain.persistence.PersistenceException;
import com.jalteza.exception.SystemFailureException;
import com.jalteza.util.Verify;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Class that encapsulates the functionality required to create a JDBC database. The database is expected
 * to be a 'MySQL variant' i.e. support the 'create database ...' syntax.
 *
 * NextPageObject table set-up is achieved by calling a single, potentially, multi statement SQL query.
 */
public class JDBCDatabaseCreator {

    private static final Logger logger = Logger.getLogger(JDBCDatabaseCreator.class);

    /**
     * The leading slash makes the lookup start at the classpath root instead of this class's
     * package.
     */
    private static final String SCHEMA_CREATE_RESOURCE_NAME = "/jdbc_create_schema.sql";

    /**
     * Indicates whether a database of the given name already exists on the JDBC server.
     *
     * Uses SQL only (no JDBC meta data usage) in an attempt to deal with JDBC implementation non-conformance
     */
    public boolean databaseExists(Connection dbconn, String databaseName) throws SQLException, ClassNotFoundException, PersistenceException {
        // Declared outside the try so the finally block can release whatever was opened. Both stay
        // null if preparing the statement fails.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            //create the appropriate sql, with the database name bound as a parameter
            String sql = "select CATALOG_NAME from INFORMATION_SCHEMA.SCHEMATA where CATALOG_NAME = ?";

            //get a new statement
            stmt = dbconn.prepareStatement(sql);
            // The name is bound as a parameter, so it is compared as a literal value against
            // CATALOG_NAME.
            stmt.setString(1, databaseName);

            //execute the query
            rs = stmt.executeQuery();

            //check the number of returned rows
            if (rs.next()) {
                //the database exists
                return true;
            } else {
                //database doesn't exist
                return false;
            }

        } finally {
            //always release the result set and the statement
            try {
                // Nested finally, so the statement is still closed even when closing the result
                // set throws.
                closeResultSet(rs);
            } finally {
                closeStatement(stmt);
            }
        }
    }

    /**
     * Reads a classpath resource and drops every line whose first non-blank characters are "--".
     * Kept lines are joined with no line break between them, so the SQL file must not rely on a
     * newline to separate tokens. Text after code on the same line is kept.
     */
    protected String readSqlFileWithoutComments(String resourceName) throws IOException {
        InputStream instream = JDBCDatabaseCreator.class.getResourceAsStream(resourceName);
        // Fails with the resource name when the resource is not on the classpath.
        Verify.state(instream != null, "Unable to get resource: " + resourceName);
        Reader reader = new InputStreamReader(instream);
        BufferedReader bufreader = new BufferedReader(reader);

        try {
            String line;
            String contents = "";
            while ((line = bufreader.readLine()) != null) {
                if (!line.trim().startsWith("--")) {
                    contents += line;
                }
            }

            return contents;
        } finally {
            //always release the reader and its underlying stream
            bufreader.close();
        }
    }

    /**
     * Creates the database of the given name.
     * An exception is thrown if the database already exists.
     */
    public void createDatabase(Connection dbconn, String databaseName) throws SQLException, ClassNotFoundException, IOException, PersistenceException {

        logger.info("Creating JDBC database " + databaseName);

        //check that there isn't already a database installed of the given name
        if (databaseExists(dbconn, databaseName)) {
            // Checked first so an existing database is reported by name instead of as a driver
            // error from 'create database'.
            throw new SystemFailureException("JDBC Database " + databaseName + " already exists");
        }

        //create the database schema
        Statement stmt = null;

        try {
            // One statement runs create, use and the schema script in that order. 'use' must come
            // before the script so its tables are created in the new database. The script goes out
            // as a single multi-statement update, which the driver must accept.
            stmt = dbconn.createStatement();
            //create the database
            stmt.executeUpdate("create database " + databaseName);
            //switch to it
            stmt.executeUpdate("use " + databaseName);

            //read the create schema sql file
            String sql = readSqlFileWithoutComments(SCHEMA_CREATE_RESOURCE_NAME);

            //execute the create schema sql
            stmt.executeUpdate(sql);

            logger.info("JDBC database " + databaseName + " created okay");
        } finally {
            //always release the statement
            closeStatement(stmt);
        }
    }


    protected void closeStatement(Statement statement) throws SQLException{
        if(statement != null){
            statement.close();
        }
    }

    protected void closeResultSet(ResultSet resultSet) throws SQLException {
        if(resultSet != null){
            resultSet.close();
        }
    }

}
