/*
 * Appends the seventh element of the evaluation argument, at index 6, as text. The argument must
 * be a non-null Object array; a null value, another type or too short an array ends evaluation
 * with an EvaluationException.
 */
package com.jalteza.infrastructure.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

public class String6Macro extends ResourceMacro {

    public static final String NAME = "string6";

    public String6Macro()  {

        super(NAME);
    }
    
    public void evaluate(EvaluationContext evalContext) 
            throws EvaluationException {
        
        final Object evalArg = evalContext.getEvalArg();
        if (evalArg == null) {
            throw new EvaluationException("evalArg cannot be null");
        }
        if (!(evalArg instanceof Object[])) {
            throw new EvaluationException("evalArg must be an object array");
        }
        final Object[] objArray = (Object[]) evalArg;
        // Index 6 needs a length of 7 or more: a six-element array is rejected here, while a
        // seven-element array passes.
        if (objArray.length < 7) {
            throw new EvaluationException(
                    "evalArg must be an object array that contains at least two elements");
        }
        evalContext.addText(objArray[6].toString());

    }
}
