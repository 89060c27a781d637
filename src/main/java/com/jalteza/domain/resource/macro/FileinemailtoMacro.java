/*
 * Emits the text of this macro's own toString() in place of the macro, without reading the
 * evaluation argument.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

public class FileinemailtoMacro extends ResourceMacro {

    public static final String NAME = "fileinemailto";

    public FileinemailtoMacro() {
        super(NAME);
    }

    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        evalContext.addText(this.toString());
    }
}
