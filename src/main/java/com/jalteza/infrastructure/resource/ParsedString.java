/*
 * A parsed piece of a resource string whose evaluation appends output to the EvaluationContext
 * instead of returning it.
 */
package com.jalteza.infrastructure.resource;

public interface ParsedString
{
    public void evaluate(EvaluationContext evalContext)
        throws EvaluationException;
}
