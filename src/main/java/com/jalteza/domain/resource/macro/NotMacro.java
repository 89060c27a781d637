/*
 * Defines the macro named "not". Evaluating it looks up no arguments or entities and only appends
 * its own string form to the output as plain text.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 * Represents the not macro; it evaluates to its own text form.
 */
public class NotMacro extends ResourceMacro {
    
    //~ Static fields/initializers =============================================
    
    public final static String NAME = "not";
    //~ Constructor ============================================================
    
    public NotMacro() {
        super(NAME);
    }
    
    //~ Method =================================================================
    
    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        // Uses the inherited toString, so the output is however the base macro class renders
        // itself.
        evalContext.addText(this.toString());
    }
}
