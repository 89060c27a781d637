/*
 * Literal text piece of a parsed resource string; evaluation appends the text, with the context's
 * metrics, to the context's ResourceString.
 */
package com.jalteza.infrastructure.resource;

import com.jalteza.util.Verify;

public class ParsedText
    implements ParsedString
{
    private final String text;

    public ParsedText(String text)
    {
        // Null text is rejected at construction, so evaluate and toString never handle null.
        Verify.argument(text != null, "text cannot be null");
        this.text = text;
    }

    public String getText()
    {
        return text;
    }
    
    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        evalContext.addText(text);
    }

    public String toString()
    {
        return text;
    }
}
