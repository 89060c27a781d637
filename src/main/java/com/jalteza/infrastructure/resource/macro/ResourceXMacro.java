/*
 * Inserts another resource string by key. It evaluates the key attribute, looks that key up in the
 * evaluation context and adds the resource string it gets back to the context.
 */
package com.jalteza.infrastructure.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;
import com.jalteza.infrastructure.resource.ResourceString;

public class ResourceXMacro extends ResourceMacro {

    public static final String NAME = "resource";

    private static final String[] ATTRIBUTE_SPEC = {
        "key", null,
    };

    public ResourceXMacro()  {

        super(NAME, ATTRIBUTE_SPEC);
    }
    
    public void evaluate(EvaluationContext evalContext) 
            throws EvaluationException {
        
        // The key used for the lookup is the attribute's value as evaluated in the current
        // context, not its raw text.
        final String key = getAttribute("key").evaluate(evalContext);
        
        final ResourceString resourceString = evalContext.get(key);
        evalContext.addResourceString(resourceString);
    }
}
