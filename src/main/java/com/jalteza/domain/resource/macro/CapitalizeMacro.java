/*
 * Evaluates its children into a separate context, title-cases the first character of the first
 * resulting substring, then adds the whole result to the caller's context. The separate context is
 * needed so the text can be changed before it reaches the caller.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.resource.ResourceSubstring;

import java.util.List;

/**
 * Capitalizes the first character of a string.
 */
public class CapitalizeMacro extends ResourceMacroWithContent {
    public CapitalizeMacro() {
        super(NAME);
    }

    /** 
     * @see com.jalteza.infrastructure.resource.ResourceMacro#evaluate(com.jalteza.infrastructure.resource.EvaluationContext)
     */
    public void evaluate(EvaluationContext evalContext)
            throws EvaluationException {
        // Evaluate the children into a new evaluation context, so we can modify afterwards
        EvaluationContext nestedContext = new EvaluationContext(evalContext);
        // Children must be evaluated before the resource string is read, or there would be nothing
        // to capitalize.
        evaluateChildren(nestedContext);
        ResourceString nestedContent = nestedContext.getResourceString();
        
        List nestedSubstrings = nestedContent.getSubstrings();
        // With no substrings there is nothing to change, and the empty result is added as is.
        if (! nestedSubstrings.isEmpty()) {
            ResourceSubstring firstNestedSubstring =
                    (ResourceSubstring) nestedSubstrings.get(0);
            String capitalizedSubstring = 
                    capitalize(firstNestedSubstring.getSubstring());
            // Only the first substring changes. If it is empty, it stays unchanged even when a
            // later substring starts with a lowercase letter.
            firstNestedSubstring.setSubstring(capitalizedSubstring, evalContext.getTextMetrics());
        }
        evalContext.addResourceString(nestedContent);
    }

    /**
     * Returns text with its first char title-cased, so "hello" becomes "Hello". Empty text is
     * returned as is, and a new string is built only when the char actually changes.
     */
    static String capitalize(String text) {
        if (text.length() > 0) {
            char firstChar = text.charAt(0);
            // Title case rather than upper case matters for digraph chars such as 'ǆ', which
            // become 'ǅ' rather than 'Ǆ'.
            char capitalizedFirstChar = Character.toTitleCase(firstChar);
            if (capitalizedFirstChar != firstChar) {
                text = String.valueOf(capitalizedFirstChar) +
                        text.substring(1);
            }
        }
        return text;
    }

    public static final String NAME = "capitalize"; 
}
