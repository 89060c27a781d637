/*
 * Declares a reader that builds a VersionDescriptor or throws DescriptorException.
 */
package com.jalteza.domain.registration;

public interface VersionDescriptorReader {
    public VersionDescriptor read()
    throws DescriptorException;
}
