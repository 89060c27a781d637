package com.jalteza.domain.persistence.query;

import com.jalteza.domain.dto.IdentifierFieldDescriptor;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.List;

/**
 * This abstract implementation class is the basis for concrete implementations
 * specific to a particular persistence infrastructure. It maintains
 * the critical query information used by the infrastructure-specific probes.
 */
public abstract class QueryImpl implements Query {

    protected final Context     context;
    protected final Class[]     selectClause;

    /**
     * The JOIN clause is protected to provide easy access by the factory objects
     * that will assign it.
     */
    protected List              joinClause;

    /**
     * The query predicate is an abstract representation of the WHERE clause. It
     * is later used to build an SQL predicate or evaluated against in memory objects
     */
    protected List              filterClause;


    /**
     * The result set and meta data fields are only valid after a result set has
     * been retrieved.
     */
    protected ResultSetMetaData metaData;
    protected ResultSet         resultSet;


    public QueryImpl(Context context, Class selection)
    {
        // A query over a single class is a one-element selection clause.
        this(context, new Class[] { selection });
    }

    public QueryImpl(Context    context,
                     Class[]    selections)
    {
        // getLogString runs here before selectClause is assigned, so toString has to cope with a
        // null selectClause.
        Verify.argument(context != null, "Cannot create a query with a null persistence context: "+getLogString());
        Verify.argument(selections != null && selections.length > 0,
                              "Cannot create a query with a null selection clause: "+getLogString());

        this.context = context;

        // Assert all of the selected classes are data transfer objects:
        for (int i=0; i<selections.length; i++) {
            Class selection = selections[i];
            Verify.argument(selection != null,
                                  "Attempting to use a field descriptor that has not been initialized. "
                                + "The repository has not been initialized by the persistence service.");
            Verify.argument(DataTransferObject.class.isAssignableFrom(selection),
                                  "Query selection clause must be a data transfer object: "+getLogString());
        }

        // The array is kept as passed, so later changes by the caller show through
        // getSelectClause.
        this.selectClause = selections;
    }

    public Context getContext()
    {
        assert context != null : "Fetching null context "+getLogString();
        return context;
    }


    /**
     * Describes this query for diagnostic messages.
     */
    public String getLogString()
    {
        return toString();
    }

    /**
     * Lists the selected class names and the sizes of the join and filter clauses.
     */
    public String toString()
    {
        // Reached from the constructor's verification messages, before the select clause is set.
        if (selectClause == null)
            return super.toString();
        
        String msg = "";
        for (int i=0; i<selectClause.length; i++) {
            Class   clazz = selectClause[i];
            String name = clazz.getName();
            name = name.substring(name.lastIndexOf('.')+1);
            msg+=name+", ";
        }
        // The constructor requires at least one class, so the trailing ", " is normally present;
        // selections x.y.A and x.y.B give "A, B".
        if (msg.length() > 1)
            msg=msg.substring(0, msg.length()-2);  // chop the last ", "


        int joinClauseSize = 0;
        if (joinClause != null)
            joinClauseSize = joinClause.size();

        int filterClauseSize = 0;
        if (filterClause != null)
            filterClauseSize = filterClause.size();

        // For example "Query: A, B (joins: 1; filters: 2)".
        return "Query: "+msg+" (joins: "+joinClauseSize+"; filters: "+filterClauseSize+')';
    }

    public List getFilterClause()
    {
        // Null until the first filter term is pushed.
        return filterClause;
    }

    public Class[] getSelectClause()
    {
        assert selectClause != null : "Fetching null select clause "+getLogString();
        return selectClause;
    }

    public List getJoinClause()
    {
        // Null until the first join term is pushed.
        return joinClause;
    }

    public boolean hasFilterClause()
    {
        return filterClause != null && !filterClause.isEmpty();
    }


    public boolean isSimple()
    {
        return (joinClause == null || joinClause.isEmpty());
    }

    public ResultSetMetaData getMetaData()
    {
        return metaData;
    }

    /**
     * The end of the list is the top of the stack, so the most recently pushed term comes off
     * first.
     */
    protected Satisfiable popFilterTerm()
    {
        Verify.state(!filterClause.isEmpty(), "Query filter clause is empty. Cannot pop term: "+getLogString());

        int filterClauseIndex = filterClause.size()-1;
        Satisfiable term = (Satisfiable) filterClause.get(filterClauseIndex);
        filterClause.remove(filterClauseIndex);

        return term;
    }

    /**
     * Does not create the list; the shown callers push only right after popping, so it already
     * exists.
     */
    protected void pushFilterTerm(Satisfiable term)
    {
        assert term != null : "Attempting to push a null filter term "+getLogString();
        filterClause.add(term);
    }


    /**
     * Applies a logical AND operation to the two most recently added filter terms.
     * The two filter terms are merged into a single compound filter term, and
     * pushed back on the filter clause.
     */
    public void andFilterTerms()
    {
        Verify.state(filterClause.size() > 1, "Insufficient filter terms for and() operation: "+getLogString());

        // rhs is popped first because it was pushed last; pushing a, then b, then calling this
        // gives a AND b.
        Satisfiable rhs = popFilterTerm();
        Satisfiable lhs = popFilterTerm();
        pushFilterTerm(new ConjunctiveTerm(lhs, rhs));
    }

    /**
     * Applies a logical OR operation to the two most recently added filter terms.
     * The two filter terms are merged into a single compound filter term, and
     * pushed back on the filter clause.
     */
    public void orFilterTerms()
    {
        Verify.state(filterClause.size() > 1, "Insufficient filter terms for or() operation: "+getLogString());

        // Same order as andFilterTerms: pushing a, then b gives a OR b.
        Satisfiable rhs = popFilterTerm();
        Satisfiable lhs = popFilterTerm();
        pushFilterTerm(new DisjunctiveTerm(lhs, rhs));
    }

    /**
     * Applies a logical NOT operation to the most recently added filter term.
     */
    public void notFilterTerm()
    {
        Verify.state(!filterClause.isEmpty(), "No filter term to negate: "+getLogString());

        Satisfiable lhs = popFilterTerm();
        pushFilterTerm(new NegativeTerm(lhs));
    }

    public void pushJoinTerm(IdentifierFieldDescriptor lhs,
                             String operator,
                             IdentifierFieldDescriptor rhs)
    {
        // An existing but empty filter clause still allows joins; once any filter term is pushed,
        // further joins are rejected.
        Verify.state(filterClause == null || filterClause.isEmpty(),
                           "Query filter clause must be empty while initializing join clause: "+getLogString());

        // The capacity is only a starting size; the list grows as join terms are added.
        if (joinClause == null)
            joinClause = new ArrayList(selectClause.length+1);

        joinClause.add(new JoinTerm(lhs, operator, rhs));
    }

    public  void pushFilterTerm(FieldDescriptor descriptor, String operator, String value)
    {
        initFilterClause();
        FilterTerm term;
        // Only the exact operator "=" selects the equality term, which compares with equals
        // instead of compareTo; a null operator throws here.
        if (operator.equals("="))
            term = new StringEqualityTerm(descriptor, operator, value);
        else
            term = new StringTerm(descriptor, operator, value);
        filterClause.add(term);
    }

    public void pushFilterTerm(FieldDescriptor descriptor, String operator, Long value)
    {
        initFilterClause();
        FilterTerm term = new LongTerm(descriptor, operator, value);
        filterClause.add(term);
    }

    public void pushFilterTerm(FieldDescriptor descriptor, String operator, long value)
    {
        initFilterClause();
        FilterTerm term = new LongTerm(descriptor, operator, value);
        filterClause.add(term);
    }

    public void pushFilterTerm(FieldDescriptor descriptor, String operator, Integer value)
    {
        initFilterClause();
        FilterTerm term = new IntegerTerm(descriptor, operator, value);
        filterClause.add(term);
    }

    public void pushFilterTerm(FieldDescriptor descriptor, String operator, int value)
    {
        initFilterClause();
        FilterTerm term = new IntegerTerm(descriptor, operator, value);
        filterClause.add(term);
    }

    public void pushFilterTerm(FieldDescriptor descriptor, String operator, Boolean value)
    {
        initFilterClause();
        FilterTerm term = new BooleanTerm(descriptor, operator, value);
        filterClause.add(term);
    }

    public void pushFilterTerm(FieldDescriptor descriptor, String operator, boolean value)
    {
        initFilterClause();
        FilterTerm term = new BooleanTerm(descriptor, operator, value);
        filterClause.add(term);
    }

    public void pushFilterTerm(FieldDescriptor descriptor, String operator, Identifier value)
    {
        initFilterClause();
        FilterTerm term = new IdentifierTerm(descriptor, operator, value);
        filterClause.add(term);
    }


    private void initFilterClause()
    {
        // Join terms are all pushed before filter terms, so their count is known when this list is
        // first created; it is only an initial capacity.
        if (filterClause == null) {
            int size = 1;
            if (joinClause != null)
                size = joinClause.size();
            filterClause = new ArrayList(size);
        }
    }

}
