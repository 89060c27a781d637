package com.jalteza.domain.persistence.berkeley.query;

import com.jalteza.domain.persistence.PersistenceService;
import com.jalteza.domain.persistence.berkeley.BDBPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.domain.persistence.query.ResultSet;
import com.jalteza.domain.persistence.query.ResultSetMetaData;
import com.jalteza.domain.persistence.query.Satisfiable;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

/**
 * Result set over a single repository. All matching rows are loaded eagerly at construction and
 * then iterated in memory.
 */
public class BDBResultSet implements ResultSet {
    private static final Logger logger = Logger.getLogger(BDBResultSet.class);
    
    protected final PersistenceService persistenceService;
    protected final Query queryDescriptor;
	protected Class[] selectClause;
	protected List filterClause;
    protected BDBPersistenceRepositoryImpl repository;
    protected List rows;
    protected ListIterator iterator;
    protected Object currentRow;
    
    /**
     * Constructs an instance of BDBResultSet.
     */
    protected BDBResultSet(PersistenceService persistenceService, Query queryDescriptor) {
        Verify.argumentNotNull(persistenceService, "persistenceService");
        Verify.argumentNotNull(queryDescriptor, "queryDescriptor");
        
    	this.persistenceService = persistenceService;
        this.queryDescriptor = queryDescriptor;
        
        // The order matters: initialize() sets selectClause, repository and filterClause, which
        // process() reads, and process() sets rows. Both are overridable and run before any
        // subclass initializers.
        initialize();
        process();
        
        this.iterator = rows.listIterator();
    }
    
    protected void initialize() {
        // establish the select clause
        selectClause = queryDescriptor.getSelectClause();

    	// look up the persistence repository for the select class
        repository = (BDBPersistenceRepositoryImpl)persistenceService.getRepository(selectClause[0]);
        
        // establish the where clause
        filterClause = queryDescriptor.getFilterClause();
        // A clause with more terms than getFilterTermCount() allows fails here, before any lookup
        // is made.
        Verify.state(hasValidFilterClause(),
            new StringBuffer()
                .append("Query filter clause cannot have more than ")
                .append(getFilterTermCount()).append(" terms; ")
                .append(queryDescriptor).toString());
    }
    
    protected void process() {
        // assume there's only one term in the clause.
        Satisfiable term = null;
        // Only the first term can choose an index lookup. filter(0, ...) still applies that term
        // to whatever is fetched.
        if (filterClause != null && !filterClause.isEmpty()) {
            term = (Satisfiable)filterClause.get(0);
        }
        
        // obtain the rows - try using the index if it's a filterclause term
        final List results;
        // An indexed term narrows the fetch through the index. Otherwise every row of the
        // repository is read.
        if (term != null && term.isIndexed()) {
            results = repository.findUsingIndex(term.getIndexedTerm());
        }
        else {
            results = repository.find();
        }
        
        rows = filter(0, results);
    }

    // ------------------------------------------------------------------- //
    // Infrastructural API                                                 //
    // ------------------------------------------------------------------- //
    
    protected boolean hasValidFilterClause() {
        // A null clause is valid and means no filtering.
        return filterClause == null || filterClause.size() <= getFilterTermCount();
    }
    
    protected int getFilterTermCount() {
        return 1;
    }

    // ------------------------------------------------------------------- //
    // ResultSet API                                                       //
    // ------------------------------------------------------------------- //
    
    public boolean hasNext() {
    	return iterator.hasNext();
    }
    
    public Object next() {
        currentRow = iterator.next();
        return currentRow;
    }
    
    /**
     * @see #getMetaData
     */
    public Object getObject(int index) {
        // single-source results do not need access to index.
        Verify.state(currentRow != null,
            "There is now data in the current row.");
        // A single-source row holds exactly one object, so only index 0 is accepted.
        Verify.index(index == 0,
            new StringBuffer()
                .append("There is no result object at index ")
                .append(index)
                .append(" (0)").toString());
        return currentRow;
    }
    
    public ResultSetMetaData getMetaData() {
        return new BDBResultSetMetaData(queryDescriptor);
    }
    
    public int getRowCount() {
    	return rows.size();
    }
    
    /**
     * @see #getFilterTermCount
     */
    protected List filter(int filterClauseIndex, List dtos) {
    	// filterClauseIndex must be below the clause size. A null term, or a null or empty clause,
    	// returns the input list unchanged rather than a copy.
    	if (filterClause != null && !filterClause.isEmpty()) {
            final Satisfiable satisfiable = (Satisfiable)filterClause.get(filterClauseIndex);
            if (satisfiable == null) {
                return dtos;
            }
            
        	final List results = new ArrayList(dtos.size());
        	for (int i = 0; i < dtos.size(); i++) {
                final DataTransferObject dto = (DataTransferObject)dtos.get(i);
                
                // at this point, only filtering a single data object per iteration
                // determine which type of filter clause it is and evaluate the term accordingly
                if ( satisfiable.isSatisfiedBy(dto) ) {
                    results.add(dto);
                }
            }
    		return results;
    	}
    	return dtos;
    }

    /**
     * Closes the resultset and database resources.
     */
    public void close() {
        // TODO: find a way to assert iterator has been closed so the resources are being exhausted.
        
        // set all instance vars to null
        dispose();
    }
    
    /**
     * The service and query stay set because they are final. Later calls to hasNext(), next() or
     * getRowCount() dereference the nulled fields.
     */
    protected void dispose() {
        selectClause = null;
        filterClause = null;
        repository = null;
        rows = null;
        iterator = null;
        currentRow = null;
    }
}
