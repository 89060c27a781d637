package com.jalteza.domain.persistence.query;

import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Base64;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

/**
 * FilterTerms represent leaf nodes for queries.
 *
 * This class contains query 'terms' of the format: {field descriptor} operator {value}.
 *
 */
public class IdentifierTerm extends FilterTerm {

    protected final Identifier value;

    public IdentifierTerm(FieldDescriptor descriptor, String operator, Identifier value) {
        super(descriptor, operator);

        //check the value is of the correct type
        Verify.argument(descriptor.isIdentifierType(), "Field descriptor expects values of type: " + descriptor.getType());

        this.value = value;
    }

    public boolean isSatisfiedBy(DataTransferObject dto) {
        //check that we aren't being called with an invalid arg
        Verify.argument(dto != null, "A null dto cannot satisfy a filter term.");

        //compare the values for equality
        Identifier lhs = (Identifier) descriptor.getValue(dto);
        // A null field value matches only a null term value. Otherwise Identifier.equals decides.
        if (lhs == null) {
            return (value == null);
        } else {
            return lhs.equals(value);
        }
    }

    public Object getValue() {
        return value;
    }

    protected String getSqlWhereClauseValue() {
        // Written as quoted Base64 text, the form JBDCUnmarshaller decodes.
        if (value == null) {
            return "NULL";
        }
        return "'" + Base64.encode(value.getBytes()) + "'";
    }
}
