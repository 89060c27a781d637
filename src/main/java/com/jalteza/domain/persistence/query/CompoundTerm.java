/*
 * Base for binary query nodes that join two Satisfiable terms with an operator string. The
 * constructor requires both sides to be non-null and to share a domain class. It stores that class
 * and the first indexed leaf term, looking at the left side first. Subclasses write their own SQL
 * through appendSqlWhereClause, and getSqlWhereClause collects that into a fresh buffer. The
 * operator is only checked for null here; any check on its value is left to subclasses.
 */
package com.jalteza.domain.persistence.query;

import com.jalteza.util.Verify;

public abstract class CompoundTerm implements Satisfiable {

    protected final Satisfiable lhs;

    protected final Satisfiable rhs;

    protected final String operator;

    protected final FilterTerm indexedTerm;

    protected final Class domainClass;

    public CompoundTerm(Satisfiable lhs, String operator, Satisfiable rhs) {

        //check our args for validity
        Verify.argument(lhs != null, "Cannot create a filter term with a null left hand member.");
        Verify.argument(operator != null, "Cannot create a filter term with a null operator.");
        Verify.argument(rhs != null, "Cannot create a filter term with a null right hand member.");

        // Classes are compared by identity, so a side built on a subclass and one built on its
        // superclass are rejected.
        Verify.argument(lhs.getDomainClass() == rhs.getDomainClass(), "Query filters must operate on the same domain class: " 
                + lhs.getDomainClass() + ", " + rhs.getDomainClass());

        this.lhs = lhs;
        this.operator = operator;
        this.rhs = rhs;

        domainClass = lhs.getDomainClass();

        //pick the first indexed term, preferring the left hand side
        if(lhs.isIndexed()){
            indexedTerm = lhs.getIndexedTerm();
        }else if(rhs.isIndexed()){
            indexedTerm = rhs.getIndexedTerm();
        }else{
            indexedTerm = null;
        }
    }

    /**
     * Template adds 'this' to buffer to be appended to a queries 'where' clause.
     */
    public abstract void appendSqlWhereClause(StringBuffer buffer);

    public String getSqlWhereClause() {
        StringBuffer buffer = new StringBuffer();
        appendSqlWhereClause(buffer);
        return buffer.toString();
    }

    public boolean isIndexed() {
        return (indexedTerm != null);
    }

    public FilterTerm getIndexedTerm() {
        return indexedTerm;
    }

    public Class getDomainClass() {
        return domainClass;
    }

    public Satisfiable getLhs() {
        return lhs;
    }

    public Satisfiable getRhs() {
        return rhs;
    }
}
