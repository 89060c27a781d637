/*
 * Describes result columns by count and by the Java type of each column id.
 */
package com.jalteza.domain.persistence.query;

public interface ResultSetMetaData {

    public int    getColumnCount();
    public Class getColumnType(int columnId);
}
