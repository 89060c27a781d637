/*
 * Compares a string field with a fixed, possibly null, value, both for in-memory dto filtering and
 * as a quoted SQL literal. The constructor accepts only descriptors that report a string type.
 * Nulls are ordered before all strings, so every case yields a comparison code for
 * calculateComparison.
 */
package com.jalteza.domain.persistence.query;

import com.jalteza.domain.dto.StringFieldDescriptor;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.util.Verify;

public class StringTerm extends FilterTerm {

    protected final String value;

    public StringTerm(FieldDescriptor descriptor, String operator, String value) {
        super(descriptor, operator);
        Verify.argument(descriptor.isStringType(), 
                    "Field descriptor expects values of type: "+descriptor.getType());
        this.value = value;
    }

    @Override public boolean isSatisfiedBy(DataTransferObject dto) {
        Verify.argument(dto != null, "A null dto cannot satisfy a filter term.");
        int test = 0;
        String lhs = ((StringFieldDescriptor) descriptor).getValue(dto);
        // Two nulls compare equal, and a null field against a non-null value gives -1.
        if (lhs == null) {
            if (value == null) {
                test = 0;
            } else {
                test = -1;
            }
        } else if (value == null) {
            // a null value sorts before any string
            test = 1;
        } else {
            // Lexicographic by UTF-16 code units, so "apple" against "banana" is negative, and "Z"
            // sorts before "a".
            test = lhs.compareTo(value);
        }
        return calculateComparison(test);
    }

    public Object getValue() {
        return value;
    }

    protected String getSqlWhereClauseValue() {
        if (value == null) {
            // A null value yields no literal at all rather than a quoted string.
            return null;
        }
        // Embedded single quotes are doubled, so O'Brien becomes 'O''Brien'.
        return "'" + value.replaceAll("'", "''") + "'";
    }
}
