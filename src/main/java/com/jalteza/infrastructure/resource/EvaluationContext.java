/*
 * Carries the inputs for evaluating one resource entry (service, key, evaluation argument, text
 * metrics and line width) and collects that entry's output in a ResourceString owned by this
 * context. Lookups of other keys go back to the resource service using this context's argument,
 * metrics and width. addText, addLink and addResourceString append to the collected string. The
 * copy constructors take everything from the parent except the output, so each child starts with
 * its own new ResourceString; the second one also replaces the evaluation argument.
 */
package com.jalteza.infrastructure.resource;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

public class EvaluationContext
{
    private final ResourceService resourceService;
    private final ResourceString resourceString;
    private final String resourceKey;
    private final Object evalArg;
    private final TextMetrics textMetrics;
    private final int lineWidth;

    public EvaluationContext(EvaluationContext parentContext)
    {
        this(parentContext.resourceService, parentContext.resourceKey, parentContext.evalArg, 
            parentContext.textMetrics, parentContext.lineWidth);
    }
    
    public EvaluationContext(EvaluationContext parentContext, Object evalArg)
    {
        this(parentContext.resourceService, parentContext.resourceKey, evalArg, 
            parentContext.textMetrics, parentContext.lineWidth);
    }
    
    public EvaluationContext(ResourceService resourceService, String resourceKey, 
                             Object evalArg)
    {
        this(resourceService, resourceKey, evalArg, null, Integer.MAX_VALUE);
    }
    
    public EvaluationContext(ResourceService resourceService, String resourceKey, 
                             Object evalArg, TextMetrics textMetrics, int lineWidth)
    {
        // Only the key is checked here. A null resourceService is accepted and fails only when a
        // lookup method dereferences it.
        Verify.argument(resourceKey != null, "resourceKey cannot be null");
        this.resourceService = resourceService;
        this.resourceString = new ResourceString();
        this.resourceKey = resourceKey;
        this.evalArg = evalArg;
        this.textMetrics = textMetrics;
        this.lineWidth = lineWidth;
    }
    
    public boolean containsKey(String key)
    {
        return resourceService.containsKey(key);
    }
    
    public ResourceString get(String key)
    {
        // Nested lookups inherit this context's argument, metrics and width, so a referenced key
        // is evaluated under the same conditions. getInt and containsKey pass only the key.
        return resourceService.get(key, getEvalArg(), getTextMetrics(), getLineWidth());
    }

    public int getInt(String key)
    {
        return resourceService.getInt(key);
    }
    
    public String getString(String key)
    {
        return resourceService.getString(key, getEvalArg(), getTextMetrics(), getLineWidth());
    }
    
    public Context getContext()
    {
        return resourceService.getContext();
    }
    
    public ResourceString getResourceString()
    {
        return resourceString;
    }
    
    public String getKey()
    {
        return resourceKey;
    }
    
    public Object getEvalArg()
    {
        return evalArg;
    }

    public TextMetrics getTextMetrics()
    {
        return textMetrics;
    }

    public int getLineWidth()
    {
        return lineWidth;
    }

    public void addLink(String linkAction, Object linkArg, String linkText, String tooltip)
    {
        // The context's TextMetrics, which the three-argument constructor leaves null, is passed
        // along with every appended link or text piece.
        resourceString.addLink(linkAction, linkArg, linkText, tooltip, getTextMetrics());
    }
    
    public void addText(String text)
    {
        resourceString.addText(text, getTextMetrics());
    }
    
    public void addResourceString(ResourceString otherString)
    {
        resourceString.addResourceString(otherString);
    }

}
