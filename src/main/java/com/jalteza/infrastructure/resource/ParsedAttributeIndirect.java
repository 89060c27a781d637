/*
 * Attribute naming another resource key. Its string is looked up through the context at evaluation
 * time, and toString shows it as the key prefixed with '@'.
 */
package com.jalteza.infrastructure.resource;

public class ParsedAttributeIndirect
    implements ParsedAttribute
{
    private final String key;

    public ParsedAttributeIndirect(String key)
    {
        this.key = key;
    }
    
    public String evaluate(EvaluationContext evalContext) throws EvaluationException {
        return evalContext.getString(key);
    }

    public String toString()
    {
        return new StringBuffer().append('@').append(key).toString();
    }
}
