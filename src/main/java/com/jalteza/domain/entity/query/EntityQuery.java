/*
 * Builds a persistence query over one or more DTO classes, optionally starting with a single
 * filter term, and runs it through the entity context's persistence context. Results come back
 * through EntityResultSetImpl, which wraps each DTO in an entity using the factory for its column
 * type. executeImmediate drains that result set into a list, closes it and logs the elapsed time.
 * execute instead hands the open result set to the caller, who must close it.
 */
package com.jalteza.domain.entity.query;

import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.persistence.query.QueryImpl;
import com.jalteza.domain.persistence.query.ResultSet;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.profile.TimeProfileLog;
import com.jalteza.infrastructure.profile.TimeProfileLogFactory;

import java.util.ArrayList;
import java.util.List;

public class EntityQuery extends QueryImpl
{
    /**
     * Shared by all instances; it times each executeImmediate call.
     */
    private static final TimeProfileLog timeProfileLogger = TimeProfileLogFactory.getLog( EntityQuery.class );

    /**
     * Typed as EntityContext so that execute can reach its persistence context.
     */
    private EntityContext context;

    public EntityQuery( EntityContext context, Class selection )
    {
        this( context, new Class[] { selection } );
    }

    public EntityQuery( EntityContext context, Class[] selections )
    {
        super( context, selections );
        this.context = context;
    }

    /**
     * Each single-filter constructor selects the class that declares the field and adds one filter
     * term. For example, a descriptor declared by DocumentDTO, with operator "=" and value 5L,
     * selects DocumentDTO with one term on that field.
     */
    public EntityQuery( EntityContext context, FieldDescriptor descriptor, String operator, String value )
    {
        this( context, descriptor.getDeclaringClass() );
        pushFilterTerm( descriptor, operator, value );
    }

    public EntityQuery( EntityContext context, FieldDescriptor descriptor, String operator, Long value )
    {
        this( context, descriptor.getDeclaringClass() );
        pushFilterTerm( descriptor, operator, value );
    }
    public EntityQuery( EntityContext context, FieldDescriptor descriptor, String operator, long value )
    {
        this( context, descriptor.getDeclaringClass() );
        pushFilterTerm( descriptor, operator, value );
    }
    public EntityQuery( EntityContext context, FieldDescriptor descriptor, String operator,Integer value )
    {
        this( context, descriptor.getDeclaringClass() );
        pushFilterTerm( descriptor, operator, value );
    }
    public EntityQuery( EntityContext context, FieldDescriptor descriptor, String operator,int value )
    {
        this( context, descriptor.getDeclaringClass() );
        pushFilterTerm( descriptor, operator, value );
    }
    public EntityQuery( EntityContext context, FieldDescriptor descriptor, String operator, Boolean value )
    {
        this( context, descriptor.getDeclaringClass() );
        pushFilterTerm( descriptor, operator, value );
    }
    public EntityQuery( EntityContext context, FieldDescriptor descriptor, String operator, boolean value )
    {
        this( context, descriptor.getDeclaringClass() );
        pushFilterTerm( descriptor, operator, value );
    }
    public EntityQuery( EntityContext context, FieldDescriptor descriptor, String operator, Identifier value )
    {
        this( context, descriptor.getDeclaringClass() );
        pushFilterTerm( descriptor, operator, value );
    }

    public List executeImmediate()
    {
        final List results = new ArrayList();
        final long beginTimestamp = timeProfileLogger.beginTimingSample();
        // The timing sample spans both running the query and reading every row.
        final ResultSet rs = this.execute();
        try {
            while( rs.hasNext() ) {
                results.add( rs.next() );
            }
        } finally {
            // Closing in finally releases the persistence result set even if reading a row throws;
            // in that case the timing is not logged.
            rs.close();
        }
        timeProfileLogger.logTimingSample(beginTimestamp, new StringBuffer("Query: ").append(this).toString(), results);
        return results;
    }

    public ResultSet execute()
    {
        // Returns an open result set that reads rows on demand; the caller must call close.
        final ResultSet persistenceResultSet = context.getPersistenceContext().executeQuery(this);
        return new EntityResultSetImpl(this, persistenceResultSet);
    }

}
