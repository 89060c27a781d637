package com.jalteza.domain.persistence.query;

import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.util.Verify;

/**
 * ConjunctiveTerms represent 'boolean AND' nodes for queries.
 *
 * This class contains query 'terms' of the format: {query term} operator {query term}.
 * This is a composite.
 *
 */
public class ConjunctiveTerm extends CompoundTerm{

    /**
     * Creates a term with an explicit operator, which must be 'AND'.
     */
    public ConjunctiveTerm(Satisfiable lhs, String operator, Satisfiable rhs){
        // super runs first, so a null operator is rejected there before equalsIgnoreCase is
        // reached.
        super(lhs, operator, rhs);
        //conjunctive terms only support 'and' for a conjunctive
        Verify.argument(operator.equalsIgnoreCase("AND"), "Conjunctive terms only accept 'AND' as an operator.");

    }

    /**
     * This is the prefered constructor to be used by clients to join terms.
     *
     * The constructor creates a sub-tree between this node and either of lhs or rhs if
     * (lhs or rhs) or both are also compound terms.
     */
    public ConjunctiveTerm(Satisfiable lhs, Satisfiable rhs){
        super(lhs, "AND", rhs);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isSatisfiedBy(DataTransferObject dto) {
        //check that we aren't being called with an invalid arg
        assert dto != null : "A null dto cannot satisfy a filter term.";

        // Short-circuits: rhs is not evaluated once lhs fails.
        return (lhs.isSatisfiedBy(dto) && rhs.isSatisfiedBy(dto));
    }

    /**
     * {@inheritDoc}
     */
    public void appendSqlWhereClause(StringBuffer buffer) {
        // Each side gets its own parentheses and the pair is wrapped again, so nested subtrees
        // keep their grouping whatever SQL precedence does. Example: "(( t.a = 1) And (( t.b = 2)
        // or ( t.c = 3)))".
        buffer.append("((");
        lhs.appendSqlWhereClause(buffer);
        buffer.append(")");
        buffer.append(" And ");
        buffer.append("(");
        rhs.appendSqlWhereClause(buffer);
        buffer.append("))");
    }
}
