/*
 * Walks the rows of a join query; when the select clause names more than one class, each row is
 * handed back inside a one-element array instead of bare. The same array is reused for every row,
 * so a caller must read slot 0 before calling next again.
 */
package com.jalteza.domain.persistence.jdbc.query;

import com.jalteza.domain.persistence.query.Query;

import java.util.List;

/**
 * This is the implementation of <code>ResultSet</code> space
 * for the JDBC data source technology.
 *
 */
public class JDBCJoinResultSet extends JDBCResultSet {
    private Object[]    obj             = new Object[1];
    private Class[]     selectClause    = null;

    public JDBCJoinResultSet() {
    }

    public JDBCJoinResultSet(List data, Query queryDescriptor) {
        super(data, queryDescriptor);
        selectClause    = queryDescriptor.getSelectClause();
    }

    public Object next() {
        currentRow  = iterator.next();
        return getCurrentRow();
    }

    /**
     * Only index 0 is accepted, and it yields the bare row even when next returned it wrapped in
     * the array.
     */
    public Object getObject(int index) {
        if (currentRow == null) {
            throw new IllegalArgumentException("There is no data in the current row.");
        }
        if (index > 0) {
            throw new IllegalArgumentException("Only getObject(0) Supported");
        }
        return currentRow;
    }

    private Object getCurrentRow() {
        if (selectClause.length == 1) {
            return currentRow;
        } else {
            obj[0]	= currentRow;
        }
        return obj;
    }

    /**
     * Clears the join fields before the base class disposes of its own state.
     */
    public void close() {
        obj             = null;
        selectClause    = null;
        super.close();
    }
}
