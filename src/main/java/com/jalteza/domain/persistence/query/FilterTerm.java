/*
 * Base for leaf query terms that compare one field against a value using one of =, >, >=, < or <=.
 * The constructor turns the operator string into five flags and rejects anything else. Subclasses
 * supply the value through getValue and its SQL text through getSqlWhereClauseValue.
 * appendSqlWhereClause combines these into "table.column operator value". calculateComparison lets
 * subclasses evaluate a term in memory from a compare-style sign.
 */
package com.jalteza.domain.persistence.query;

import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.util.Verify;

/**
 * FilterTerms represent leaf nodes for queries.
 *
 * This class contains query 'terms' of the format: {field descriptor} operator {value}.
 *
 */
public abstract class FilterTerm implements Satisfiable {

    protected final FieldDescriptor descriptor;

    protected final String operator;

    protected final boolean isEqual;

    protected final boolean isGreaterThan;

    protected final boolean isLessThan;

    protected final boolean isGreaterThanOrEqual;

    protected final boolean isLessThanOrEqual;

    protected FilterTerm(FieldDescriptor descriptor, String operator) {

        //check our args for validity
        Verify.argument(descriptor != null, "Cannot create a filter term with a null field descriptor.");
        Verify.argument(operator != null, "Cannot create a filter term with a null operator");

        this.descriptor = descriptor;
        this.operator = operator;

        // Matching is exact, so "==" or " = " fails the check below. The five strings all differ,
        // so at most one flag is true.
        isEqual = operator.equals("=");
        isGreaterThan = operator.equals(">");
        isGreaterThanOrEqual = operator.equals(">=");

        isLessThan = operator.equals("<");
        isLessThanOrEqual = operator.equals("<=");

        //operator must be one of = > < >= <=
        Verify.argument(isEqual || isGreaterThan || isGreaterThanOrEqual || isLessThan || isLessThanOrEqual,
                                "Operator " + operator + " must be one of: =, >, >=, <, <=");
    }


    public FieldDescriptor getDescriptor() {
        assert descriptor != null : "Attempting to fetch a null descriptor";
        return descriptor;
    }

    public abstract Object getValue();

    protected abstract String getSqlWhereClauseValue();

    public String getSqlWhereClause() {
        StringBuffer buffer = new StringBuffer();
        appendSqlWhereClause(buffer);
        return buffer.toString();
    }

    /**
     * getValue is abstract, so the value shown here comes from each subclass.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Query term - descriptor: ");
        buffer.append(descriptor);
        buffer.append(", value: ");
        buffer.append(getValue());
        return buffer.toString();
    }

    public boolean isIndexed(){
        return descriptor.isIndexed();
    }

    /**
     * A leaf returns itself so that a CompoundTerm parent can pass it up as the tree's indexed
     * term; it returns null when the field is not indexed.
     */
    public FilterTerm getIndexedTerm() {
        if(isIndexed()){
            return this;
        }else{
            return null;
        }
    }

    /**
     * CompoundTerm compares this class between its two sides.
     */
    public Class getDomainClass() {
        return descriptor.getDeclaringClass();
    }

    /**
     * test is a sign: negative when the field value is below the term's value, zero when they are
     * equal, positive when above. For example, ">=" with test -1 gives false, and with test 0
     * gives true. Only one flag is set, so only one branch can make the result true.
     */
    protected boolean calculateComparison(int test) {

        boolean satisfied = false;

        if (isEqual) {
            if (test == 0) {
                satisfied = true;
            }
        }
        if (isGreaterThan) {
            if (test > 0) {
                satisfied = true;
            }
        }
        if (isGreaterThanOrEqual) {
            if (test >= 0) {
                satisfied = true;
            }
        }
        if (isLessThan) {
            if (test < 0) {
                satisfied = true;
            }
        }
        if (isLessThanOrEqual) {
            if (test <= 0) {
                satisfied = true;
            }
        }

        return satisfied;
    }

    public FieldDescriptor getFieldDescriptor() {
        return descriptor;
    }

    /**
     * Template adds 'this' to buffer to be appended to a queries 'where' clause.
     */
    public void appendSqlWhereClause(StringBuffer buffer) {
        // For table T, column c, operator "=" and an IntegerTerm of 5, this writes " T.c = 5". The
        // subclass's value text is inserted exactly as it is returned.
        buffer.append(" ");
        buffer.append(descriptor.getTableName());
        buffer.append(".");
        buffer.append(descriptor.getColumnName());
        buffer.append(" ");
        buffer.append(operator);
        buffer.append(" ");
        buffer.append(getSqlWhereClauseValue());
    }
}
