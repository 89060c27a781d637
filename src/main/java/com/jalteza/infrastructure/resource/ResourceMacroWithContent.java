package com.jalteza.infrastructure.resource;

import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Base for macros whose tags may hold text and nested macros. Children are kept in document order.
 */
public abstract class ResourceMacroWithContent extends ResourceMacro {

    // children of this ResourceMacro, always a list of ParsedStrings
    private final List children = new ArrayList();

    /**
     * Instantiates the macro with no attributes.
     */
    protected ResourceMacroWithContent(String name) {
        super(name);
    }

    /**
     * Instantiates the macro with the specified attribute specification.
     */
    protected ResourceMacroWithContent(String name, String[] attributeSpec) {
        super(name, attributeSpec);
    }

    public boolean isContentAllowed() {
        return true;
    }

    /**
     * Read-only view; children are added only through addChild, which rejects null.
     */
    public List getChildren() {
        return Collections.unmodifiableList(children);
    }
    
    public void addChild(ParsedString child) {
        Verify.argument(child != null, "child cannot be null");
        children.add(child);
    }

    /**
     * Evaluates each of the (text and macro) child strings and adds each one's
     * resulting text to evalContext. If an exception occurs during evaluation,
     * the exception is logged, the child's unevaluated text is added and false
     * is returned. If there was no error during evaluation, true is returned.
     */
    protected boolean evaluateChildren(EvaluationContext evalContext) {
        // One failing child does not stop the rest. Its unevaluated text is emitted in its place,
        // so the output still holds every child in order.
        boolean successful = true;
        Iterator i = children.iterator();
        while (i.hasNext()) {
            ParsedString parsedString = (ParsedString) i.next();
            try {
                parsedString.evaluate(evalContext);
            } catch (Exception e) {
                logger.error("Cannot evaluate " + evalContext.getKey() + "=\""
                        + parsedString.toString() + "\":", e);
                evalContext.addText(parsedString.toString());
                successful = false;
            }
        }

        return successful;
    }
    
    /**
     * This is just a convenience wrapper for {@link #evaluateStringAsLink}.
     * It simply gathers the children's string values into a buffer and then
     * calls evaluateStringAsLink() with the gathered string value.
     */
    protected void evaluateChildrenAsLink(EvaluationContext evalContext,
            String linkAction, Object linkArg, String tooltip) throws EvaluationException
    {
        // Children are evaluated into a nested context so their text becomes the link label
        // instead of going straight into evalContext. Child errors are logged and their raw text
        // ends up in the label.
        EvaluationContext nestedContext = new EvaluationContext(evalContext);
        evaluateChildren(nestedContext);
        String linkText = nestedContext.getResourceString().toString();
        evaluateStringAsLink(evalContext, linkAction, linkArg, linkText, tooltip);
    }
}
