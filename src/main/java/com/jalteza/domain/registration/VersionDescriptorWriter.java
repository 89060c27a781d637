/*
 * Declares a writer of a VersionDescriptor; VersionDescriptorFactory.write calls each listed
 * writer in turn.
 */
package com.jalteza.domain.registration;

public interface VersionDescriptorWriter
{

    public void write( VersionDescriptor descriptor);
    
}
