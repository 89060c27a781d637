/*
 * Attribute holding a literal string. Evaluation returns it unchanged and ignores the context, and
 * toString gives the same literal.
 */
package com.jalteza.infrastructure.resource;

public class ParsedAttributeDirect
    implements ParsedAttribute
{
    private final String value;
    
    public ParsedAttributeDirect(String value)
    {
        this.value = value;
    }
    
    public String evaluate(EvaluationContext evalContext) throws EvaluationException {
        return value;
    }

    public String toString()
    {
        return value;
    }
}
