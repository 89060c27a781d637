/*
 * Renders its child content as a link bound to the licensereverify action, with the standard link
 * attributes, no link argument and a null last argument.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;

public class LicensereverifyMacro extends ResourceMacroWithContent
{
    public static final String NAME = "licensereverify";

    public LicensereverifyMacro()
    {
        super(NAME, LINK_ATTRIBUTE_SPEC);
    }

    /**
     * @see com.jalteza.infrastructure.resource.ResourceMacro#evaluate()
     */
    public void evaluate(EvaluationContext evalContext) throws EvaluationException
    {
      	evaluateChildrenAsLink(evalContext, "licensereverify", null, null);
    }
}
