/*
 * Appends the version number string from a new ProductVersion instance as text. It reads no
 * attributes and no evaluation argument.
 */
package com.jalteza.infrastructure.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;
import com.jalteza.util.ProductVersion;

public class VersionMacro extends ResourceMacro {

    public static final String NAME = "version";

    public VersionMacro()  {

        super(NAME);
    }
    
    public void evaluate(EvaluationContext evalContext) 
            throws EvaluationException {
        
        // A fresh ProductVersion is created on every evaluation rather than held in a field.
        evalContext.addText(new ProductVersion().getVersionNumberAsString());

    }
}
