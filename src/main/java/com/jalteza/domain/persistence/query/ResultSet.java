/*
 * A forward cursor over query rows, with per-column access, a row count, and metadata.
 */
package com.jalteza.domain.persistence.query;

public interface ResultSet {

    public boolean           hasNext();
    public Object            getObject(int position);
    public ResultSetMetaData      getMetaData();

    public Object                 next();
    public int    getRowCount();
    public void close();
}
