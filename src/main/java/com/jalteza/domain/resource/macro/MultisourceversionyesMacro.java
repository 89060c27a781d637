/*
 * Whenever it is evaluated, this macro writes its own string form into the evaluation context as
 * plain text. It reads no argument and keeps no state besides its name.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

public class MultisourceversionyesMacro extends ResourceMacro {
    public static final String NAME = "multisourceversionyes";
    public MultisourceversionyesMacro() {
        super(NAME);
    }

    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        evalContext.addText(toString());
    }

}
