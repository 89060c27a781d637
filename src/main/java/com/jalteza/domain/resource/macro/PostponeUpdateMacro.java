package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;

/**
 * This macro adds a link that postpones the update.
 * 
 * 
 */
public class PostponeUpdateMacro extends ResourceMacroWithContent {
    /** This is the name of the macro. */
    public static final String NAME = "postponeupdate";

    /**
     * Constructor.
     */
    public PostponeUpdateMacro() {
        super(NAME, LINK_ATTRIBUTE_SPEC);
    }

    /*
     * @see com.jalteza.infrastructure.resource.Macro#evaluate(com.jalteza.infrastructure.resource.EvaluationContext)
     */
    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        String text = evalContext.getString("update.link.later");

        // The link has no argument and no tooltip. The evaluation argument is not used.
        evalContext.addLink("update.postpone", null, text, null);
    }
}
