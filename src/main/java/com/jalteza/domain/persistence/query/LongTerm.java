/*
 * Holds a comparison of a long field against a fixed long value, checked against an in-memory dto
 * or rendered as an SQL literal. The constructor rejects descriptors that do not report a long
 * type, so every later evaluation reads the field as a primitive long.
 */
package com.jalteza.domain.persistence.query;

import com.jalteza.domain.dto.LongFieldDescriptor;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.util.Verify;

public class LongTerm extends FilterTerm {

    protected final long value;

    public LongTerm(FieldDescriptor descriptor, String operator, Long value) {
        // Unboxes the wrapper, so a null Long throws NullPointerException before any type check
        // runs.
        this(descriptor, operator, value.longValue());
    }

    public LongTerm(FieldDescriptor descriptor, String operator, long value) {
        super(descriptor, operator);
        Verify.argument(descriptor.isLongType(),
                    "Field descriptor expects values of type: "+descriptor.getType());
        this.value = value;
    }

    @Override public boolean isSatisfiedBy(DataTransferObject dto) {
        Verify.argument(dto != null, "A null dto cannot satisfy a filter term.");
        // The if chain encodes the field's ordering against the value as -1, 0 or 1, which is
        // passed to calculateComparison. For example, a field of 3 against a value of 7 gives -1.
        int test = 0;
        // The cast assumes the descriptor is a LongFieldDescriptor; any other descriptor throws
        // ClassCastException here.
        long lhs = ((LongFieldDescriptor) descriptor).getValue(dto);
        if (lhs == value) {
            test = 0;
        } else if (lhs < value) {
            test = -1;
        } else {
            test = 1;
        }
        return calculateComparison(test);
    }

    public Object getValue() {
        return new Long(value);
    }

    protected String getSqlWhereClauseValue() {
        // Emitted unquoted as a numeric literal; for example, -5 becomes "-5".
        return Long.toString(value);
    }

}
