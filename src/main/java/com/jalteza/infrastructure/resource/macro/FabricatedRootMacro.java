/*
 * Groups parsed children as siblings under one content macro. Evaluation goes straight to the
 * inherited child evaluation. The text form is the children's text forms joined together with
 * nothing in between.
 */
package com.jalteza.infrastructure.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ParsedString;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;

import java.util.Iterator;

/**
 * Implementation of a fabricated &lt;fabricatedroot&gt; macro used to 
 * group children together as siblings.
 */
public class FabricatedRootMacro extends ResourceMacroWithContent {

    public static final String NAME = "fabricatedroot";
    
    public FabricatedRootMacro() {

        super(NAME);
    }
    
    public void evaluate(EvaluationContext evalContext) 
            throws EvaluationException {
               
        evaluateChildren(evalContext);
    }
    
    public String toString() {
     
        final StringBuffer sb = new StringBuffer();
        // Children are appended in list order with no separator or surrounding tag, so an empty
        // child list gives an empty string.
        for (final Iterator i = getChildren().iterator(); i.hasNext(); ) {
            ParsedString child = (ParsedString) i.next();
            sb.append(child.toString());
        }
        return sb.toString();
    }
}
