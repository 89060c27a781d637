package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 * Macro for recipient list.
 * <p>
 *
 * e.g. "[[macro name=to]]"
 *
 */
public class ToMacro extends ResourceMacro
{
    /**
     * Name of the macro for use by MacroFactory and ResourceParser.
     */
    public static final String NAME = "to";

    /**
     * Create unparameterized instance.
     */
    public ToMacro()
    {
        super(NAME, LINK_ATTRIBUTE_SPEC);
    }

    /**
     * Returns the string representing all recipients.
     */
    @Override
    public void evaluate(EvaluationContext evalContext) throws EvaluationException
    {
        EmailEntity emailEntity = EvalUtils.getEvalArgAsEmailEntity(evalContext);

        // Fallback order: the To value as a mail link, then the version author's label, then the
        // unknown-user text.
        String to = emailEntity.getToValue();

        // The To value serves as recipient, link text and tooltip at once. An empty, non-null
        // value still yields a link.
        if (to != null)
            evaluateStringAsLink(evalContext, "mail.to", to, to, to);
        else if (null != emailEntity.getVersion())
            evalContext.addText(emailEntity.getVersion().getAuthorLabel());
        else
            evalContext.addText(evalContext.getString("global.unknownuser"));
    }

}
