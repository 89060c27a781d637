package com.jalteza.domain.persistence.query;

import com.jalteza.domain.dto.IdentifierFieldDescriptor;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.util.Verify;

/**
 * This class contains a description of a join 'between' two tables.
 *
 * A join term has two sides, lhs and rhs. The join term supports the 'equals' operator only
 *
 */
public class JoinTerm {
    /**
     * Both sides are identifier descriptors, so joins are only made between identifier columns.
     */
    protected final IdentifierFieldDescriptor lhs;

    protected final String operator;

    protected final IdentifierFieldDescriptor rhs;

    /**
     * Always true, since the constructor accepts only "=".
     */
    protected final boolean isEqual = true;


    public JoinTerm(IdentifierFieldDescriptor lhs, String operator, IdentifierFieldDescriptor rhs) {

        //check our args for validity
        Verify.argument(lhs != null, "Cannot create a join term with a null left hand member.");
        // One check rejects both a null operator and any operator other than "=".
        Verify.argument(operator != null && operator.equals("="), "Cannot create a join term with a null operator. " +
                                                                                    "Operator must be '='.");
        Verify.argument(rhs != null, "Cannot create a join term with a null right hand member.");

        this.lhs = lhs;
        this.operator = operator;
        this.rhs = rhs;
    }

    public FieldDescriptor getLhFieldDescriptor() {
        assert lhs != null : "Attempting to fetch a null left hand argument from a join term.";
        return lhs;
    }

    public FieldDescriptor getRhFieldDescriptor() {
        assert rhs != null : "Attempting to fetch a null right hand argument from a join term.";
        return rhs;
    }

    public String getOperator() {
        return operator;
    }

    /**
     * Template adds 'this' to buffer to be appended to a queries 'where' clause.
     */
    public void buildJoinClause(StringBuffer buffer) {
        // Produces " ( lt.lc=rt.rc ) " with no spaces around the operator. The outer padding lets
        // it be concatenated with other clauses.
        buffer.append(" ( ");
        buffer.append(lhs.getTableName());
        buffer.append(".");
        buffer.append(lhs.getColumnName());
        buffer.append(operator);
        buffer.append(rhs.getTableName());
        buffer.append(".");
        buffer.append(rhs.getColumnName());
        buffer.append(" ) ");
    }
}
