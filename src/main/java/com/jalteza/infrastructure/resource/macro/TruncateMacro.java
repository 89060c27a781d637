package com.jalteza.infrastructure.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.resource.ResourceSubstring;
import com.jalteza.infrastructure.resource.TextMetrics;

import java.util.List;

/**
 * Shortens its evaluated content so that it fits within a width given in pixels.
 */
public class TruncateMacro extends ResourceMacroWithContent {

    public static final String NAME = "truncate";
    
    private static final String INFINITE_WIDTH = "*";
    private static final String LINE_WIDTH     = "line";
    private static final String TRUNCATE_RIGHT = "right";
    private static final String TRUNCATE_LEFT  = "left";

    private static final String[] ATTRIBUTE_SPEC = {
        "width", null,
    };

    public TruncateMacro()  {

        super(NAME, ATTRIBUTE_SPEC);
    }
    
    /** 
     * Truncates the right end of the content of this macro by evaluating it, 
     * measuring it, and then shortening the string as required. Only the 
     * <code>width</code> attribute is supported. It is interpreted as a number
     * of pixels.
     */
    public void evaluate(final EvaluationContext evalContext) 
            throws EvaluationException {
        
        // determine the desired width
        final String widthString = getAttribute("width").evaluate(evalContext);
        int desiredWidth;
        try {
            // A value that cannot be parsed, including a null one, is logged, and the width falls
            // back to Integer.MAX_VALUE, so no truncation happens.
            desiredWidth = Integer.parseInt(widthString);
        } catch (NumberFormatException e) {
            logger.error("Macro <truncate> has illegal attribute value: "
                    + "width=\"" + widthString + "\"", e);
            desiredWidth = Integer.MAX_VALUE;
        }
        // evaluate the children in a special context
        final EvaluationContext childEvalContext 
                = new EvaluationContext(evalContext);
        evaluateChildren(childEvalContext);
        final ResourceString childEvalString 
                = childEvalContext.getResourceString();
        final TextMetrics textMetrics = evalContext.getTextMetrics();
        final List substrings = childEvalString.getSubstrings();
        // Without metrics, or with no content, the evaluated content is passed on unchanged.
        if (textMetrics != null && !(substrings.isEmpty())) {
            // The whole joined text is measured as one string rather than by adding up each
            // substring's stored width.
            final int actualWidth = textMetrics.computeWidth(
                    childEvalString.toString());
            if (actualWidth > desiredWidth) {
                // only the last substring is shortened
                final ResourceSubstring lastSubstring 
                        = (ResourceSubstring) substrings.get(
                                substrings.size()-1);
                // width taken by all but the last substring
                final int unshortenableWidth 
                        = actualWidth - textMetrics.computeWidth(
                                lastSubstring.getSubstring());
                // space left for the last substring, never negative
                int availableWidth;
                // For example, with a desired width of 100, an actual width of 160 and a last
                // substring 50 wide, the fixed part is 110 and 100 - 110 = -10, which is clamped
                // to 0.
                availableWidth = desiredWidth - unshortenableWidth;
                if (availableWidth < 0) {
                    availableWidth = 0;
                }
                // do the truncation of the string
                final String shortenedString = shortenStringAsNeeded(
                        textMetrics, lastSubstring.getSubstring(), 
                        availableWidth);
                // The shared substring object is changed in place, and its width and height are
                // measured again for the new text.
                lastSubstring.setSubstring(shortenedString, textMetrics);
            }
        }
        // This must come after truncation, so the parent receives the shortened content.
        evalContext.addResourceString(childEvalString);
    }
    
    /**
     * Experimental evaluation that reads the <code>width</code> attribute
     * (a number of pixels, <code>*</code> for an infinitely wide line, or
     * <code>line</code> for the width of the current line) and the
     * <code>type</code> attribute (<code>left</code> or <code>right</code>),
     * then copies the evaluated content without truncating it.
     */
    private void evaluateExperimentalDoNoUse(EvaluationContext evalContext) 
            throws EvaluationException {
        
        // determine the desired width
        int width = Integer.MAX_VALUE;
        final String widthString = getAttribute("width").evaluate(evalContext);
        // "line" takes the context's line width, and "*" keeps Integer.MAX_VALUE. Any other value
        // that cannot be parsed is logged and also keeps Integer.MAX_VALUE.
        if (widthString.equals(LINE_WIDTH)) {
            width = evalContext.getLineWidth();
        } else if (!widthString.equals(INFINITE_WIDTH)) {
            try {
                width = Integer.parseInt(widthString);
            } catch (NumberFormatException e) {
                logger.error("Macro <truncate> has illegal attribute value: "
                        + "width=\"" + widthString + "\"", e);
            }
        }
        // determine the truncation type
        final String type = getAttribute("type").evaluate(evalContext);
        // An unknown type is only logged, and evaluation continues.
        if (!type.equals(TRUNCATE_LEFT) && !type.equals(TRUNCATE_RIGHT)) {
            logger.error("Macro <truncate> has illegal attribute value: "
                    + "type=\"" + type + "\"");
        }
        // evaluate the children in a special context
        final EvaluationContext childEvalContext 
                = new EvaluationContext(evalContext);
        evaluateChildren(childEvalContext);
        final ResourceString childEvalString 
                = childEvalContext.getResourceString();
        // copy resource string to parent
        evalContext.addResourceString(childEvalString);
    }

    private static void truncateString(final ResourceString s, 
            final TextMetrics textMetrics, final int width, 
            final String type) {
        
        final List substrings = s.getSubstrings();
        int startIndex = 0;
        // Each pass handles one line: the substrings from startIndex up to, but not including, the
        // next newline.
        while (startIndex < substrings.size()) {
            final int endIndex = findNewline(substrings, startIndex);
            final List subSubstrings = substrings.subList(startIndex,
                    endIndex);
            truncateLine(subSubstrings, textMetrics, width, type);
            // The +1 steps over the newline. For example, [TEXT, NL, TEXT] gives lines 0..1 and
            // 2..3, and the loop ends with startIndex 4.
            startIndex += subSubstrings.size() + 1; // move past terminating 
                                                    // newline
        }
    }
    
    private static void truncateLine(final List substrings, 
            final TextMetrics textMetrics, final int width, 
            final String type) {

    }
    
    /**
     * Finds the first substring of <code>type == TYPE_CONTROL</code> and 
     * <code>substring == NEWLINE</code> starting at index 
     * <code>startIndex</code> in the substrings list reading forwards. If no 
     * newline is found then the size of the list is returned.
     */
    private static int findNewline(final List substrings, 
            final int startIndex) {
        
        // If the substring at startIndex is itself a newline, startIndex is returned, which gives
        // an empty line.
        int endIndex = startIndex;
        while (endIndex < substrings.size() 
                && !isNewline((ResourceSubstring) substrings.get(endIndex))) {
            ++endIndex;
        }
        return endIndex;
    }
    
    private static boolean isNewline(final ResourceSubstring substring) {
        
        // Only a lone "\n" counts as a line break. "\r" is a separate control substring and does
        // not end a line here.
        return substring.getType() == ResourceSubstring.TYPE_CONTROL
            && substring.getSubstring().equals("\n");
    }
}
