/*
 * A string term that tests plain equality using equals, instead of the ordering comparison of its
 * parent. It inherits the parent's type check and SQL rendering.
 */
package com.jalteza.domain.persistence.query;

import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.util.Verify;

public class StringEqualityTerm extends StringTerm {

    public StringEqualityTerm(FieldDescriptor descriptor, String operator, String value) {
        super(descriptor, operator, value);
    }

    @Override public boolean isSatisfiedBy(DataTransferObject dto) {
        Verify.argument(dto != null, "A null dto cannot satisfy a filter term.");
        String lhs = (String) descriptor.getValue(dto);
        // A null field matches only a null value. Otherwise the match is exact and case-sensitive,
        // so "Abc" does not equal "abc".
        if (lhs == null) {
            return value == null;
        }
        return lhs.equals(value);
    }
}
