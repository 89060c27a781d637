package com.jalteza.domain.persistence.berkeley.query;

import com.jalteza.domain.persistence.PersistenceService;
import com.jalteza.domain.persistence.berkeley.BDBPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.query.JoinTerm;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.domain.persistence.query.Satisfiable;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * TODO: This can be simplified by making a list of joins with Array <- FK and Array <- DTO.  Then the number
 * of return objects can be counted facilitating life.
 * 
 */
public class BDBJoinQueryResultSet extends BDBResultSet {
    /** Keep a list of target persistence repositories. */
    private BDBPersistenceRepositoryImpl[] repositories;
    
    /** Keep a list of result object flags. */
    private boolean[] returnCandidates;
    
    /**
     * Join i links repositories[i] on its left-hand field to repositories[i + 1] on its right-hand
     * field, so the joins form one chain.
     */
    private JoinTerm[] joinClause;
    
    /**
     * Scratch row with one slot per select class. It is overwritten for every join path and copied
     * into results only when a path reaches the end of the chain.
     */
    private Object[] dtos;
    
    private List results;

    /**
     * These fields must stay without initializers. The super constructor calls initialize() and
     * process() before this class's initializers run, so any initializer would overwrite what
     * those calls set.
     */
    BDBJoinQueryResultSet(PersistenceService persistenceService, Query queryDescriptor) {
        super(persistenceService, queryDescriptor);
    }

    protected void initialize() {
        super.initialize();
        
        // joinClause will never be null.
        final List jc = queryDescriptor.getJoinClause();
        assert jc != null && jc.size() > 0;
        joinClause = (JoinTerm[])jc.toArray(new JoinTerm[jc.size()]);
        
        // prepare the repositories and so they have to respond to getRepository
        
        // persistence repository array
        repositories = new BDBPersistenceRepositoryImpl[joinClause.length + 1];

        // the first repository will be on the left side of the first join
        Class dtoClass = joinClause[0].getLhFieldDescriptor().getDeclaringClass();
        // The inherited repository field must be the head of the chain, because super.process()
        // loads the starting rows from it.
        repository = (BDBPersistenceRepositoryImpl)persistenceService.getRepository(dtoClass);
        repositories[0] = repository;
        
        // the remaining repositories will be on the right side of the join
        for (int i = 0; i < joinClause.length; i++) {
            dtoClass = joinClause[i].getRhFieldDescriptor().getDeclaringClass();
            repositories[i + 1] = (BDBPersistenceRepositoryImpl)persistenceService.getRepository(dtoClass);
        }
        
        // select/filter terms
        List normalizedFilterClause = new ArrayList(repositories.length);
        
        // initialize the return candidates and the new filter terms
        returnCandidates = new boolean[repositories.length];
        // Select classes are matched in one forward pass over the chain, so they must be listed in
        // chain order. With chain A -> B -> C and select {C, A}, only C matches and initialization
        // fails.
        int selectClauseIndex = 0;
        for (int i = 0; i < repositories.length; i++) {
            // set the return candidate flag
            final boolean isReturned = selectClauseIndex < selectClause.length
                    && repositories[i].isMyDomain(selectClause[selectClauseIndex]);
            returnCandidates[i] = isReturned;
            if (isReturned) {
                // advance to the next return class
                selectClauseIndex++;
            }
            
            // filter the original clause since all of the repositories may not be in the select clause.
            // TODO: just do a presence check on the filterClause classes.
            if (filterClause != null) {
                // Each repository gets one slot, which is null when no term names its class. If
                // several terms fit one repository, the last one wins. With no filter clause the
                // list stays empty, and filter() then applies nothing.
                normalizedFilterClause.add(null);
                for (int j = 0; j < filterClause.size(); j++) {
                    final Satisfiable satisfiable = (Satisfiable)filterClause.get(j);
                    if (repositories[i].isMyDomain(satisfiable.getDomainClass())) {
                        // at most one filter clause per datasource.
                        normalizedFilterClause.set(i, satisfiable);
                    }
                }
            }
        }
        
        // every select class should be a return candidate.
        Verify.state(selectClauseIndex == selectClause.length,
                "Wuery initialization was unable to determine a repository " +
                "for at least one class in the select clause.");
        
        // From here on, filterClause is indexed by repository position. super.process() therefore
        // reads slot 0 (the head repository's term or null), and filter(i, ...) reads slot i.
        filterClause = normalizedFilterClause;
        
        // size the dto array for result compilation
        dtos = new Object[selectClause.length];
    }
    
    /**
     * Allows one filter term per repository in the chain: two joins allow three terms.
     */
    protected int getFilterTermCount() {
        final List jc = queryDescriptor.getJoinClause();
        if (jc == null) {
            return 1;
        }
        return jc.size() + 1;
    }
    
    /**
     * super.process() fetches the head rows and filters them with slot 0. Each head row is then
     * expanded into every complete join path. A row with no match at some step adds nothing.
     */
    protected void process() {
        super.process();
        
        results = new ArrayList(rows.size());
        
        int selectClauseIndex = 0;
        for (int i = 0; i < rows.size(); i++) {
            final DataTransferObject lh = (DataTransferObject)rows.get(i);
            
            // reset the dtos for the first repository's classes
            if (returnCandidates[0]) {
                dtos[0] = lh;
                // The first slot is used only when the head class is selected. Otherwise the index
                // stays 0 for every row.
                selectClauseIndex = 1;
            }
            
            // now walk through the join
            processJoinRepository(selectClauseIndex, lh, 1);
        }
        
        // set the results
        rows = results;
    }

    /**
     * Depth-first walk along the chain. selectClauseIndex is the next dto slot to fill. One head
     * row with 2 matching B rows, each matching 3 C rows, gives 6 results.
     */
    protected void processJoinRepository(int selectClauseIndex, DataTransferObject source, int repositoriesIndex) {
        
        // find the corresponding repository
        final BDBPersistenceRepositoryImpl repository = repositories[repositoriesIndex];
        final JoinTerm joinTerm = joinClause[repositoriesIndex - 1];
        
        // prepare a simple equivalence term using the index and lookup values
        List rhs = repository.findUsingIndex(joinTerm.getRhFieldDescriptor(), joinTerm.getLhFieldDescriptor().getValue(source));
        
        // apply the next filter
        rhs = filter(repositoriesIndex, rhs);
        
        // update the dto according to the return candidate flags
        int selectClauseIncrement = 0;
        for (int i = 0; i < rhs.size(); i++) {
            final DataTransferObject rh = (DataTransferObject)rhs.get(i);
                    
            // populate the dto
            if (returnCandidates[repositoriesIndex]) {
                dtos[selectClauseIndex] = rh;
                selectClauseIncrement = 1;
            }
            
            // advance until the last connection in the chain
            if (repositoriesIndex < repositories.length - 1) {
                processJoinRepository(selectClauseIndex + selectClauseIncrement, rh, repositoriesIndex + 1);
            }
            // the last connection is set into the results list
            else {
                // The clone is needed because later paths overwrite dtos. It copies references
                // only.
                results.add(dtos.clone());
            }
        }
    }
    
    // ------------------------------------------------------------------- //
    // ResultSet API                                                       //
    // ------------------------------------------------------------------- //
    
    public Object next() {
        currentRow = iterator.next();
        
        // determine if this is a pojo or array join
        if (selectClause.length == 1) {
            // A single select class returns the object itself rather than a one-element array.
            return ((Object[])currentRow)[0];
        }
        else {
            return currentRow;
        }
    }
    
    public Object getObject(int index) {
        if (currentRow == null) {
            throw new NoSuchElementException("There is no data in the current row.");
        }
        
        final Object[] data = (Object[])currentRow;
        if (index >= data.length) {
            throw new NoSuchElementException(
                new StringBuffer()
                    .append("Index is out of bounds: ")
                    .append(index)
                    .append(" (")
                    .append(data.length).append(')').toString());
        }
        return data[index];
    }
}
