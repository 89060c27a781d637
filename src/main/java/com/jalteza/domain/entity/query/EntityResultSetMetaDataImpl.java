/*
 * Passes the column count and column types straight through from the persistence result set's
 * metadata, giving the entity result set its own metadata object with identical column numbering.
 */
package com.jalteza.domain.entity.query;

import com.jalteza.domain.persistence.query.ResultSetMetaData;

public class EntityResultSetMetaDataImpl implements ResultSetMetaData
{
    private ResultSetMetaData   persistenceMetaData;

    public EntityResultSetMetaDataImpl( ResultSetMetaData persistenceMetaData )
    {
        this.persistenceMetaData = persistenceMetaData;
    }

    public int getColumnCount()
    {
        return this.persistenceMetaData.getColumnCount();
    }

    public Class getColumnType( int column )
    {
        return this.persistenceMetaData.getColumnType(column);
    }
}
