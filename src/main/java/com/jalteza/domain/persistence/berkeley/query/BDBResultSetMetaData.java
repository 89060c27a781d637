/*
 * Describes result columns straight from the query's select clause: the column count is the number
 * of selected classes, and each column's type is the class at that position.
 */
package com.jalteza.domain.persistence.berkeley.query;

import com.jalteza.domain.persistence.query.Query;
import com.jalteza.domain.persistence.query.ResultSetMetaData;
import com.jalteza.util.Verify;

public class BDBResultSetMetaData implements ResultSetMetaData {
	
	private Query queryDescriptor;
	
	public BDBResultSetMetaData(Query queryDescriptor) {
        Verify.argument(queryDescriptor != null, "Meta data cannot be created with a null query.");
		this.queryDescriptor = queryDescriptor;
	}

	public int getColumnCount() {
		return queryDescriptor.getSelectClause().length;
	}

    public Class getColumnType(int column) {
        // Column indexes are zero-based, matching getObject on the result sets.
        Verify.argument(column < getColumnCount());
		return queryDescriptor.getSelectClause()[column];
	}
}
