/*
 * Evaluates its nested content in a separate EvaluationContext created from the current one. It
 * appends the result to the current output only when evaluateChildren returns true; otherwise
 * nothing from the children is added.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;
import com.jalteza.infrastructure.resource.ResourceString;

public class FilenameWrapperMacro extends ResourceMacroWithContent {

    public static final String NAME = "filenamewrapper";

    public FilenameWrapperMacro() {
        super(NAME);
    }

    public void evaluate(EvaluationContext evalContext)
        throws EvaluationException {

        EvaluationContext tempContext = new EvaluationContext(evalContext);

        if (this.evaluateChildren(tempContext)) {
            ResourceString nestedContent = tempContext.getResourceString();
            evalContext.addResourceString(nestedContent);
        }
    }
}
