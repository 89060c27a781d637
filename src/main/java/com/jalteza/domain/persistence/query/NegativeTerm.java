/*
 * Wraps another Satisfiable and inverts it, both when evaluating a dto in memory and when writing
 * the SQL predicate. The indexed term is captured from the wrapped term at construction, and the
 * domain class is delegated to it.
 */
package com.jalteza.domain.persistence.query;

import com.jalteza.infrastructure.dto.DataTransferObject;

/**
 * The negative term represents the unary operation of "not" on a single filter term
 */
public class NegativeTerm implements Satisfiable {

    private final Satisfiable satisfiable;
    private final FilterTerm indexedTerm;


    public NegativeTerm(Satisfiable satisfiable) {

        this.satisfiable = satisfiable;
        // Only an indexed inner term supplies one; otherwise the field stays null, which makes
        // isIndexed report false.
        if (satisfiable.isIndexed())
            indexedTerm = satisfiable.getIndexedTerm();
        else
            indexedTerm = null;
    }

    /**
     * Gather the where clause representation of this filter term.
     */
    public String getSqlWhereClause() {
        StringBuffer sb = new StringBuffer();
        appendSqlWhereClause(sb);
        return sb.toString();
    }

    public boolean isSatisfiedBy(DataTransferObject dto) {
        // Checked only when assertions are enabled; otherwise a null dto is passed on to the
        // wrapped term.
        assert dto != null : "A null dto cannot satisfy a filter term.";
        return !satisfiable.isSatisfiedBy(dto);
    }

    public boolean isIndexed() {
        return (indexedTerm != null);
    }

    public FilterTerm getIndexedTerm() {
        return indexedTerm;
    }

    public Class getDomainClass() {
        return satisfiable.getDomainClass();
    }

    public Satisfiable getSatisfiable() {
        return satisfiable;
    }

    public void appendSqlWhereClause(StringBuffer sb) {
        // The parentheses keep the wrapped clause grouped, so an inner disjunction is negated as a
        // whole rather than just its first operand.
        sb.append(" NOT (");
        satisfiable.appendSqlWhereClause(sb);
        sb.append(")");
    }

}
