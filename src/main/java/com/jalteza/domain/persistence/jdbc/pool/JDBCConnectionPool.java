/*
 * Hands out connections first-in, first-out from the list of released ones, and falls back to the
 * connection service when the list holds no open connection. Callers give each connection back
 * through releaseConnection. Every access to the list is synchronized on the list itself.
 */
package com.jalteza.domain.persistence.jdbc.pool;

import com.jalteza.domain.persistence.jdbc.JDBCConnectionService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Keeps released connections for reuse; takes new ones from the connection service when none is
 * free. Returns null when the service gives none.
 */
public class JDBCConnectionPool {

    private static final Logger logger = Logger.getLogger(JDBCConnectionPool.class);

    private final JDBCConnectionService connectionService;
    private final LinkedList free = new LinkedList();

    public JDBCConnectionPool(JDBCConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    public Connection getConnection() {
        synchronized (free) {
            while (!free.isEmpty()) {
                Connection conn = (Connection) free.removeFirst();
                try {
                    // A closed connection, or one whose state cannot be read, is discarded and the
                    // next one is tried.
                    if (!conn.isClosed())
                        return conn;
                } catch (SQLException e) {
                    logger.warn("Dropping a pooled connection", e);
                }
            }
        }
        // Called outside the lock, so opening a new connection does not hold up threads that are
        // releasing or taking connections.
        return connectionService.getDatabaseServiceConnection();
    }

    public void releaseConnection(Connection conn) {
        if (conn == null)
            return;
        synchronized (free) {
            free.addLast(conn);
        }
    }
}
