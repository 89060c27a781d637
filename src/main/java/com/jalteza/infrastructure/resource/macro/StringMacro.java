/*
 * Appends the whole evaluation argument as text, using its toString result whatever its type. Only
 * a null argument is refused, with an EvaluationException.
 */
package com.jalteza.infrastructure.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

public class StringMacro extends ResourceMacro {

    public static final String NAME = "string";

    public StringMacro()  {

        super(NAME);
    }
    
    public void evaluate(EvaluationContext evalContext) 
            throws EvaluationException {
        

        final Object evalArg = evalContext.getEvalArg();
        if (evalArg == null) {
            throw new EvaluationException("evalArg cannot be null");
        }
        // An Object array argument is added through its own toString, not element by element as
        // the indexed string macros do.
        evalContext.addText(evalArg.toString());

    }
}
