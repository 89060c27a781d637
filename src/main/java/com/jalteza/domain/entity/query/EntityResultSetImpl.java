/*
 * Adapts a persistence result set so that each row comes back as entities instead of raw DTOs. On
 * construction it asks the entity context for one EntityFactory per column type. next then wraps a
 * single DTO directly or, for several columns, wraps each element of a copy of the row array with
 * its column's factory. close closes the underlying set and drops the query, metadata, factory and
 * result-set references, so the object cannot be used after close.
 */
package com.jalteza.domain.entity.query;

import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityFactory;
import com.jalteza.domain.persistence.query.ResultSet;
import com.jalteza.domain.persistence.query.ResultSetMetaData;
import com.jalteza.infrastructure.dto.DataTransferObject;

public class EntityResultSetImpl implements ResultSet
{
    private EntityQuery              query;
    private EntityContext            context;
    private ResultSet                persistenceResultSet;
    private ResultSetMetaData        metaData;
    private EntityFactory []         factories;
    private int						 columnCount;
    private EntityFactory            factory;

    public EntityResultSetImpl( EntityQuery query, ResultSet persistenceResultSet )
    {
        assert query != null;
        assert persistenceResultSet != null;
        this.query = query;
        this.context = (EntityContext) query.getContext();
        this.persistenceResultSet = persistenceResultSet;
        this.metaData = new EntityResultSetMetaDataImpl( persistenceResultSet.getMetaData() );
        this.columnCount = this.metaData.getColumnCount(); // reduce invocations
        initialize();
    }

    private void initialize()
    {
        // Fails fast on an empty selection, since next always relies on the factory for column
        // zero.
        if( this.metaData.getColumnCount() < 1 )
        {
            throw new IllegalStateException(new StringBuffer( "ResultSet column count must be greater than 0: " ).append(query).toString());
        }

        this.factories = new EntityFactory[this.metaData.getColumnCount()];
        for( int i = 0; i<this.factories.length; i++ )
        {
            final Class columnType = this.metaData.getColumnType(i);
            assert columnType != null : "ResultSet references unknown column type";
            // Column i gets the factory for its type. The asserts run only with assertions
            // enabled, while the explicit check below covers column zero in every case.
            this.factories[i] = context.getFactory( columnType );
            assert this.factories[i] != null : new StringBuffer( "ResultSet cannot determine factory for column type: " ).append(columnType).toString();
        }

        // Column zero's factory serves the single-column path in next.
        this.factory = this.factories[0];
        if( this.factory == null)
        {
            throw new IllegalStateException(new StringBuffer("ResultSet cannot initialize on a null factory: ").append(query).toString());
        }
    }

    public int getRowCount()
    {
        throw new UnsupportedOperationException();
    }

    public ResultSetMetaData  getMetaData()
    {
        return metaData;
    }

    public boolean hasNext()
    {
        return this.persistenceResultSet.hasNext();
    }

    public Object next()
    {
        assert columnCount>0;
        assert factory != null;

        // A single-column row arrives as one DTO, while several columns arrive as an Object array.
        // For example, three selected classes give three elements, wrapped by factories 0, 1 and
        // 2.
        if(columnCount == 1)
        {
            DataTransferObject dto = (DataTransferObject) this.persistenceResultSet.next();
            return factory.wrap(dto);
        }
        else
        {
            Object[] dtos = (Object[]) this.persistenceResultSet.next();
            // Cloned so that wrapping does not overwrite the array held by the persistence result
            // set.
            dtos = dtos.clone();
            for(int i = 0; i < dtos.length; i++)
            {
                dtos[i] = factories[i].wrap( (DataTransferObject) dtos[i] );
            }

            return dtos;
        }
    }

    public Object getObject( int index )
    {
        // The index selects both the persistence column and the factory, so it must be below the
        // column count.
        DataTransferObject dto = (DataTransferObject) this.persistenceResultSet.getObject(index);
        return this.factories[index].wrap(dto);
    }

    public void close()
    {
        this.persistenceResultSet.close();
        dispose();
    }

    protected void dispose()
    {
        this.query = null;
        this.metaData = null;
        this.factories = null;
        this.factory = null;
        this.persistenceResultSet = null;
    }
}
