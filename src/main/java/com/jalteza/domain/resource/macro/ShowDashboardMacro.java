package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;

/**
 * Macro to redirect user to the NextPage Dashboard.
 * <p>
 *
 * e.g. "[[macro name=showdashboard]]"
 *
 */
public class ShowDashboardMacro extends ResourceMacroWithContent
{
    /** Name of this macro for registration purposes */
    public static final String NAME = "showdashboard";

    /**
     * Action id raised by the link.
     */
    private static final String ACTION_ID = "show.dashboard";

    /**
     * Create unparameterized instance
     */
    public ShowDashboardMacro()
    {
        super(NAME, LINK_ATTRIBUTE_SPEC);
    }

    /**
     * Redirect the user to the Dashboard.
     */
    @Override
    public void evaluate(EvaluationContext evalContext) throws EvaluationException
    {
        String tooltip = evalContext.getString("macro.showme.tooltip");

        // The dashboard takes no argument, whatever the text's eval argument (a notification's
        // build number). Children become the link text, with the showme tooltip string.
        evaluateChildrenAsLink(evalContext, ACTION_ID, null, tooltip);
    }

}
