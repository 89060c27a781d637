/*
 * Picks the result-set implementation for a query: simple queries get a single-repository
 * BDBResultSet, and all others get a BDBJoinQueryResultSet that walks a chain of joins. Both
 * result sets look up and filter their rows inside their constructors, so execute() returns rows
 * that are already loaded and ready to iterate.
 */
package com.jalteza.domain.persistence.berkeley.query;

import com.jalteza.domain.persistence.PersistenceService;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.domain.persistence.query.ResultSet;
import com.jalteza.util.Verify;

/**
 * BDBQueryExecutor is designed to abstract the steps required to execute query.
 * 
 */
public class BDBQueryExecutor {
    private final PersistenceService persistenceService;
    private final Query queryDescriptor;

    /**
     * Constructs an instance of BDBQueryExecutor.
     */
    public BDBQueryExecutor(PersistenceService persistenceService, Query queryDescriptor) {
        Verify.argumentNotNull(persistenceService, "persistenceService");
        Verify.argumentNotNull(queryDescriptor, "queryDescriptor");

        this.queryDescriptor = queryDescriptor;
        this.persistenceService = persistenceService;
    }
    
    // ------------------------------------------------------------------- //
    // simple query execution support
    // ------------------------------------------------------------------- //
    
    public final ResultSet execute() {
        // The choice rests only on isSimple(). A non-simple query must carry a non-empty join
        // clause, because the join result set asserts on it and reads its first term.
        if (queryDescriptor.isSimple()) {
            return new BDBResultSet(persistenceService, queryDescriptor);
        }
        return new BDBJoinQueryResultSet(persistenceService, queryDescriptor);
    }
}
