package com.jalteza.domain.persistence.query;

import com.jalteza.domain.dto.IntFieldDescriptor;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.util.Verify;

/**
 * FilterTerms represent leaf nodes for queries.
 *
 * This class contains query 'terms' of the format: {field descriptor} operator {value}.
 *
 */
public class IntegerTerm extends FilterTerm {

    protected final int value;

    public IntegerTerm(FieldDescriptor descriptor, String operator, Integer value) {
        // Unboxing means the Integer must not be null.
        this(descriptor, operator, value.intValue());
    }

    public IntegerTerm(FieldDescriptor descriptor, String operator, int value) {
        super(descriptor, operator);

        //check the value is of the correct type
        Verify.argument(descriptor.isIntType(), "Field descriptor expects values of type: " + descriptor.getType());

        this.value = value;
    }

    public boolean isSatisfiedBy(DataTransferObject dto) {
        //check that we aren't being called with an invalid arg
        Verify.argument(dto != null, "A null dto cannot satisfy a filter term.");

        //compare the values
        int compare = 0;
        IntFieldDescriptor intDescriptor = (IntFieldDescriptor) descriptor;
        int testValue = intDescriptor.getValue(dto);

        //compare the values
        if (testValue == value) {
            compare = 0;
        } else if (testValue < value) {
            compare = -1;
        } else {
            compare = 1;
        }

        return calculateComparison(compare);
    }

    public Object getValue() {
        return new Integer(value);
    }

    protected String getSqlWhereClauseValue() {
        // An unquoted numeric literal, unlike the quoted text literals of the other terms.
        return Integer.toString(value);
    }
}
