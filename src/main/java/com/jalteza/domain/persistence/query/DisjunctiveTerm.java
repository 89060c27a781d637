package com.jalteza.domain.persistence.query;

import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.util.Verify;

/**
 * DisjunctiveTerms represent 'boolean OR' nodes for queries.
 *
 * This class contains query 'terms' of the format: {query term} operator {query term}.
 * This is a composite.
 *
 */
public class DisjunctiveTerm extends CompoundTerm{

    /**
     * Creates a term with an explicit operator, which must be 'OR'.
     */
    public DisjunctiveTerm(Satisfiable lhs, String operator, Satisfiable rhs){
        // super runs first, so a null operator is rejected there before equalsIgnoreCase is
        // reached.
        super(lhs, operator, rhs);
        //disjunctive terms only support 'or' for a disjunctive
        Verify.argument(operator.equalsIgnoreCase("OR"), "Conjunctive terms only accept 'OR' as an operator.");
    }

    /**
     * This is the prefered constructor to be used by clients to join terms.
     *
     * The constructor creates a sub-tree between this node and either of lhs or rhs if
     * (lhs or rhs) or both are also compound terms.
     */
    public DisjunctiveTerm(Satisfiable lhs, Satisfiable rhs){
        super(lhs, "OR", rhs);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isSatisfiedBy(DataTransferObject dto) {
        //check that we aren't being called with an invalid arg
        assert dto != null : "A null dto cannot satisfy a filter term.";

        // Short-circuits: rhs is evaluated only when lhs fails.
        return (lhs.isSatisfiedBy(dto) || rhs.isSatisfiedBy(dto));
    }

    /**
     * {@inheritDoc}
     */
    public void appendSqlWhereClause(StringBuffer buffer) {
        // Same double parenthesising as ConjunctiveTerm. Example: "(( t.a = 1) or ( t.b = 2))".
        buffer.append("((");
        lhs.appendSqlWhereClause(buffer);
        buffer.append(")");
        buffer.append(" or ");
        buffer.append("(");
        rhs.appendSqlWhereClause(buffer);
        buffer.append("))");
    }
}
