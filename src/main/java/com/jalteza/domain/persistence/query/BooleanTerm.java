package com.jalteza.domain.persistence.query;

import com.jalteza.domain.dto.BooleanFieldDescriptor;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.util.Verify;

/**
 * FilterTerms represent leaf nodes for queries.
 *
 * This class contains query 'terms' of the format: {field descriptor} operator {value}.
 *
 */
public class BooleanTerm extends FilterTerm {

    protected final boolean value;

    public BooleanTerm(FieldDescriptor descriptor, String operator, Boolean value) {
        // Unboxing means the Boolean must not be null.
        this(descriptor, operator, value.booleanValue());
    }

    /**
     * FilterTerm accepts five operators, but only '=' gets past the check below.
     */
    public BooleanTerm(FieldDescriptor descriptor, String operator, boolean value) {
        super(descriptor, operator);

        //check the value is of the correct type
        Verify.argument(descriptor.isBooleanType(), "Field descriptor expects values of type: " + descriptor.getType());

        //boolean terms only support equality
        Verify.argument(isEqual, "Boolean terms only support equality comparisons (" + operator + ")");

        this.value = value;

    }

    public boolean isSatisfiedBy(DataTransferObject dto) {
        //check that we aren't being called with an invalid arg
        Verify.argument(dto != null, "A null dto cannot satisfy a filter term.");

        //get the value from the dto
        BooleanFieldDescriptor booleanDescriptor = (BooleanFieldDescriptor) descriptor;
        // The cast assumes that descriptors reporting a boolean type are BooleanFieldDescriptor
        // instances.
        boolean testValue = booleanDescriptor.getValue(dto);

        //compare the values
        return testValue == value;
    }

    public Object getValue() {
        return new Boolean(value);
    }

    protected String getSqlWhereClauseValue() {
        if (value) {
            // Quoted 'Y'/'N' literals must match the column encoding that
            // JBDCUnmarshaller.readBoolean reads back.
            return "'Y'";
        } else {
            return "'N'";
        }
    }

}
