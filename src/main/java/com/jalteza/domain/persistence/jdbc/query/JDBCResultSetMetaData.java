/*
 * Describes a query result from the query's select clause, with one column for each selected
 * class: the column count is the clause length, and column n has the nth class as its type.
 */
package com.jalteza.domain.persistence.jdbc.query;

import com.jalteza.domain.persistence.query.Query;
import com.jalteza.domain.persistence.query.ResultSetMetaData;
import com.jalteza.util.Verify;

/**
 * This provides details about the <code>ResultSet</code>.
 *
 */
public class JDBCResultSetMetaData implements ResultSetMetaData {
    private Query queryDescriptor;

    public JDBCResultSetMetaData(Query queryDescriptor) {
        Verify.argument(queryDescriptor != null, "Meta data cannot be created with a null query.");
        this.queryDescriptor = queryDescriptor;
    }

    public int getColumnCount() {
        return queryDescriptor.getSelectClause().length;
    }

    public Class getColumnType(int column) {
        Verify.argument(column < getColumnCount());
        return queryDescriptor.getSelectClause()[column];

    }
}
