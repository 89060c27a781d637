/*
 * Appends the third element of the evaluation argument, at index 2, as text. The argument must be
 * a non-null Object array; a null value, another type or too short an array ends evaluation with
 * an EvaluationException.
 */
package com.jalteza.infrastructure.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

public class String2Macro extends ResourceMacro {

    public static final String NAME = "string2";

    public String2Macro()  {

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
        // Index 2 needs a length of 3 or more: a two-element array is rejected here, while a
        // three-element array passes.
        if (objArray.length < 3) {
            throw new EvaluationException(
                    "evalArg must be an object array that contains at least two elements");
        }
        evalContext.addText(objArray[2].toString());

    }
}
