package com.jalteza.infrastructure.dto;

import com.jalteza.infrastructure.cache.Cachable;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;

import java.io.IOException;

/**
 * DataTransferObjects are used to marshal data from one process/thread to another. They are also
 * used as a cache value within the application.
 */
public interface DataTransferObject extends Cachable
	{
	/**
	 * Returns the identifier
	 */
	public Identifier getId();
    
    /**
    *  Deep copy
    */
    public Object copy();
    
    /**
    *  Compute the copies original hashcode
    */
    public int originalHashCode();
    
    /**
     * Marshal the data transfer object based on the field descriptors passed in.
     */
    public void marshal(Marshaler marshaler, FieldDescriptor[] fieldDescriptors) throws IOException;
    
    /**
     * Returns a string which can be used to identify the Data Transfer Object in debugging output.
     * When the DTO includes one or more user-identifiable fields, the string should be in the
     * format of "{TypeName} {keyValues}".  The default, however, is the same as toString().
     */
    public String toDebugString();	
	}
