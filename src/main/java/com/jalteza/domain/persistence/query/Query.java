/*
 * Defines how a query is built and run. Join terms and filter terms are pushed onto the query, and
 * in QueryImpl the filter terms form a stack that andFilterTerms, orFilterTerms and notFilterTerm
 * collapse in postfix order. QueryImpl also refuses join terms once any filter term exists, so
 * joins come first. Calling executeImmediate returns projected domain objects, while execute
 * returns the raw ResultSet.
 */
package com.jalteza.domain.persistence.query;

import com.jalteza.domain.dto.IdentifierFieldDescriptor;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.List;

public interface Query {

    //
    // Join Operations
    //

    public void pushJoinTerm(IdentifierFieldDescriptor       lhs,
                             String                          operator,
                             IdentifierFieldDescriptor rhs);


    //
    // Filter Operations
    //

    public void andFilterTerms();
    /**
     * Combines the two topmost terms. Pushing a, b and c, then calling orFilterTerms and then
     * andFilterTerms, leaves a single term equivalent to a AND (b OR c).
     */
    public void orFilterTerms();
    /**
     * Replaces the topmost term with its negation; in QueryImpl, an empty stack fails a state
     * check.
     */
    public void notFilterTerm();


    //
    // Client/Fetch Operations
    //

    /**
     * Performs the query in the database, then parses and projects the
     * result set back into domain objects.
     */
    public List executeImmediate();

    /**
     * Executes the query, but does not project the result set back to domain objects.
     */
    public ResultSet execute();


    //
    // Internal Interface
    //

    public List             getFilterClause();
    public Class[]          getSelectClause();
    /**
     * In QueryImpl this stays null until the first join term is pushed.
     */
    public List             getJoinClause();
    public boolean          hasFilterClause();
    /**
     * True when there are no join terms, whether the join list is null or empty.
     */
    public boolean          isSimple();
    /**
     * In QueryImpl this is populated only after a result set has been retrieved, and is null
     * before that.
     */
    public ResultSetMetaData getMetaData();

    /**
     * QueryImpl builds an exact-match StringEqualityTerm when the operator is "=", and an ordering
     * StringTerm for any other operator.
     */
    public  void pushFilterTerm(FieldDescriptor descriptor,
                                String          operator,
                                String          value);

    /**
     * The boxed overloads unbox in the term constructors, so a null wrapper fails there.
     */
    public void pushFilterTerm(FieldDescriptor descriptor,
                               String          operator,
                               Long            value);

    public void pushFilterTerm(FieldDescriptor descriptor,
                               String          operator,
                               long            value);

    public void pushFilterTerm(FieldDescriptor descriptor,
                               String          operator,
                               Integer         value);

    public void pushFilterTerm(FieldDescriptor descriptor,
                               String          operator,
                               int             value);

    public void pushFilterTerm(FieldDescriptor descriptor,
                               String          operator,
                               Boolean         value);

    public void pushFilterTerm(FieldDescriptor descriptor,
                               String          operator,
                               boolean         value);

    public void pushFilterTerm(FieldDescriptor descriptor,
                               String          operator,
                               Identifier      value);

}
