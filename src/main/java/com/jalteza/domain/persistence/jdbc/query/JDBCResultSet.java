package com.jalteza.domain.persistence.jdbc.query;

import com.jalteza.domain.persistence.query.Query;
import com.jalteza.domain.persistence.query.ResultSet;
import com.jalteza.domain.persistence.query.ResultSetMetaData;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * This is the implementation of <code>ResultSet</code>
 * space for the JDBC data source technology.
 *
 */
public class JDBCResultSet implements ResultSet {
    /**
     * These fields are protected because JDBCJoinResultSet sets currentRow itself and relies on
     * dispose.
     */
    protected Query         queryDescriptor;
    protected List          rows;
    protected ListIterator  iterator;
    protected Object        currentRow;

    /**
     * Creates a new <code>JDBCResultSet</code> with an empty list of
     * results.
     */
    public JDBCResultSet() {
        rows        = new ArrayList();
        iterator    = rows.listIterator();
    }

    /**
     * Creates a new <code>JDBCResultSet</code> that reflects the
     * expected result of the query descriptor.
     *
     * @param rows the list of data transfer objects
     *
     * @param queryDescriptor the query descriptor
     */
    public JDBCResultSet(List rows, Query queryDescriptor) {
        // A null list gives an empty result set, so hasNext returns false instead of throwing.
        if (rows == null) {
            rows    = new ArrayList();
        }
        this.queryDescriptor    = queryDescriptor;
        this.rows               = rows;
        // The caller's list is used directly, not copied.
        this.iterator           = rows.listIterator();
    }

    /**
     * Determines the number of filter terms represented within this result set.
     *
     * @return the number of filter terms represented within this result set.
     *
     */
    protected int getFilterTermCount() {
        // This always returns 1, whatever the query holds.
        return 1;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public Object next() {
        // Past the last row this throws NoSuchElementException.
        currentRow  = iterator.next();
        return currentRow;
    }

    public Object getObject(int index) {
        Verify.state(currentRow != null, "There is no data in the current row.");
        Verify.index(index == 0, new StringBuffer().append("There is no result object at index ")
                                                    .append(index)
                                                    .append(" (0)").toString());

        return currentRow;
    }

    /**
     * Result sets made with the no-arg constructor have no query descriptor, so this throws for
     * them. A new metadata object is built on every call.
     */
    public ResultSetMetaData getMetaData() {
        if (queryDescriptor == null) {
            throw new IllegalArgumentException("Query Descriptor is empty.");
        }
        return new JDBCResultSetMetaData(queryDescriptor);
    }

    public int getRowCount() {
        return rows.size();
    }

    /**
     * After close every field is null, so any further call on this result set throws
     * NullPointerException.
     */
    public void close() {
        dispose();
    }

    /**
     *  Clean up the resources
     */
    protected void dispose() {
        queryDescriptor = null;
        rows            = null;
        iterator        = null;
        currentRow      = null;
    }
}
