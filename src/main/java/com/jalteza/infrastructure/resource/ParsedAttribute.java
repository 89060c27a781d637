/*
 * An attribute value of a parsed macro that produces its string when evaluated against an
 * EvaluationContext.
 */
package com.jalteza.infrastructure.resource;

public interface ParsedAttribute
{
    public String evaluate(EvaluationContext evalContext)
        throws EvaluationException;
}
