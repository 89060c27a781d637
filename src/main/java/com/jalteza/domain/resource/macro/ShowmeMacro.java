package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.MakeMasterFileInfo;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;

/**
 * Macro to redirect user to the History Graph page.
 * <p>
 * Behaves differently depending on whether eval argument is a MakeMasterFileInfo.
 * <p>
 * When eval argument is <b>not</b> a MakeMasterFileInfo: the eval argument itself is passed to the link.
 * <p>
 * When eval argument <b>is</b> a MakeMasterFileInfo: a new eval context is created with the file's version, and that version is passed to the link.
 * <p>
 * e.g. "[[macro name=showme]]"
 *
 */
public class ShowmeMacro extends ResourceMacroWithContent
{
    /** Name of this macro for registration purposes */
    public static final String NAME = "showme";

    private static final String ACTION_ID = "show.version.graph";

    /**
     * Create unparameterized instance
     */
    public ShowmeMacro()
    {
        super(NAME, LINK_ATTRIBUTE_SPEC);
    }

    /**
     * Redirect the user to the History Graph.
     */
    @Override
    public void evaluate(EvaluationContext evalContext) throws EvaluationException
    {
        String tooltip = evalContext.getString("macro.showme.tooltip");
        EvaluationContext newEvalContext = evalContext;

        // A MakeMasterFileInfo is swapped for its version, so the graph link gets a version rather
        // than the file record.
        if (evalContext.getEvalArg() instanceof MakeMasterFileInfo)
        {
            MakeMasterFileInfo file = (MakeMasterFileInfo) evalContext.getEvalArg();

            newEvalContext = new EvaluationContext(evalContext, file.getVersion());
        }
        // Children are still evaluated in the original context. Only the link argument is read
        // from newEvalContext.
        evaluateChildrenAsLink(evalContext, ACTION_ID, newEvalContext.getEvalArg(), tooltip);
    }

} // ShowmeMacro
