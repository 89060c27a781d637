package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;

/**
 * Macro with a link that lets the user take edit control of the document.
 * <p>
 *
 * e.g. "[[macro name=takecontrol]]"
 *
 */
public class TakecontrolMacro extends ResourceMacroWithContent
{
    /** Name of this macro for registration purposes */
    public static final String NAME = "takecontrol";


    /**
     * Create unparameterized instance
     */
    public TakecontrolMacro()
    {
        super(NAME, LINK_ATTRIBUTE_SPEC);
    }


    /**
     * Evaluate child objects as a link to take control of the document.
     */
    @Override
    public void evaluate(EvaluationContext evalContext) throws EvaluationException
    {
        // The eval argument must resolve to a document. That document is the argument passed with
        // the link.
        DocumentEntity document = EvalUtils.getEvalArgAsDocument(evalContext);

        String toolTip = evalContext.getString("nextpagemenu.edit.me.help");

        // "only.I.can.edit" is the action id raised. Children render as the link text, with the
        // edit-me help string as tooltip.
        evaluateChildrenAsLink(evalContext, "only.I.can.edit", document, toolTip);
    }

}
