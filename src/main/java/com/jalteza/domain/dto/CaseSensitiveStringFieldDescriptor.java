/*
 * A string field descriptor that differs from StringFieldDescriptor only by reporting itself as
 * case-sensitive. Each constructor passes its arguments straight through.
 */
package com.jalteza.domain.dto;

import com.jalteza.infrastructure.dto.IndexDescriptor;

public class CaseSensitiveStringFieldDescriptor extends StringFieldDescriptor
{
    public CaseSensitiveStringFieldDescriptor(int length)
    {
        super(length);
    }

    public CaseSensitiveStringFieldDescriptor(IndexDescriptor indexDescriptor, int length)
    {
        super(indexDescriptor, length);
    }

    public CaseSensitiveStringFieldDescriptor(IndexDescriptor indexDescriptor, boolean isNullable, int length)
    {
        super(indexDescriptor, isNullable, length);
    }

    public CaseSensitiveStringFieldDescriptor(Class declaringClass, String propertyName)
    {
        super(declaringClass, propertyName);
    }

    /**
     * Returns true for every instance, whichever constructor built it.
     */
    public boolean isCaseSensitive() {
        return true;
    }
}
