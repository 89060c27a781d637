package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.resource.ResourceSubstring;
import com.jalteza.util.Verify;

import java.util.Iterator;
import java.util.List;

/**
 * This macro outputs the open latest file result stored in the context. If that result contains
 * a link, the whole result is added as a link using the first link's action, argument and tooltip;
 * otherwise it is added as is.
 */
public class OpenLatestFileMacro extends ResourceMacro {
    /** This is the name of the macro. */
    public static final String NAME = "openlatestfile";

    /**
     * Constructor.
     */
    public OpenLatestFileMacro() {
        super(NAME, LINK_ATTRIBUTE_SPEC);
    }

    /*
     * @see com.jalteza.infrastructure.resource.Macro#evaluate(com.jalteza
     * .infrastructure.resource.EvaluationContext)
     */
    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        // A null context is rejected before any lookup.
        Verify.argument(evalContext != null, "evalContext cannot be null.");

        // Reads the result already stored in the context under macro.openlatestfile.
        ResourceString macroResult = evalContext.get("macro.openlatestfile");
        ResourceSubstring link = findFirstLink(macroResult);
        // Only the first link's action, argument and tooltip are used. Actions of later links are
        // dropped, and the whole text becomes one link.
        if (link != null)
            evaluateStringAsLink(evalContext, link.getLinkAction(), link.getLinkArg(),
                                 macroResult.toString(), link.getTooltip());
        else
            evalContext.addResourceString(macroResult);
    }

    /**
     * Scan the specified resource string for the first link. Return it if found, else null.
     * 
     * @param resourceString The string to scan.
     * @return The link, else null if there is none.
     */
    private static ResourceSubstring findFirstLink(ResourceString resourceString) {
        List substrings = resourceString.getSubstrings();
        for (Iterator i = substrings.iterator(); i.hasNext();) {
            ResourceSubstring substring = (ResourceSubstring) i.next();
            // TYPE_LINK marks a link substring
            if (substring.getType() == ResourceSubstring.TYPE_LINK)
                return substring;
        }
        // Returns null when there are no substrings or none has type TYPE_LINK.
        return null;
    }
}
