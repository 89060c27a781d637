package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;

/**
 * This macro returns the output from the evaluation of elements inside the release
 * control link tag.
 * 
 * 
 */
public class ReleasecontrolMacro extends ResourceMacroWithContent {
    /** This is the name of the macro. */
    public static final String NAME = "releasecontrol";

    /**
     * Constructor.
     */
    public ReleasecontrolMacro() {
        super(NAME, LINK_ATTRIBUTE_SPEC);
    }

    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        DocumentEntity document = EvalUtils.getEvalArgAsDocument(evalContext);

        String toolTip = evalContext.getString("nextpagemenu.edit.nobody.help");

        // The evaluated child content becomes one link with action anyone.can.edit, the document
        // as its argument and the help text as its tooltip.
        evaluateChildrenAsLink(evalContext, "anyone.can.edit", document, toolTip);
    }
}
