/*
 * Base class for named macros inside a parsed resource string. It holds attribute values by name
 * and can render itself back into tag form. Subclasses pass a flat attribute spec made of string
 * pairs whose first elements are attribute names. Values arrive through setAttribute and are read
 * through getAttribute. By default a macro has no children and rejects addChild. Two helpers serve
 * subclasses: shortenStringAsNeeded fits text into a width by adding an ellipsis, and
 * evaluateStringAsLink uses the "link" attribute to emit either a link or plain text.
 */
package com.jalteza.infrastructure.resource;

import com.jalteza.util.Verify;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class ResourceMacro
    implements ParsedString
{
    static Class resourceMacroClass;

    protected static final Logger logger = Logger.getLogger(resourceMacroClass == null ? (resourceMacroClass = classForName("com.jalteza.infrastructure.resource.ResourceMacro")) : resourceMacroClass);

    protected static final String LINK_ATTRIBUTE_SPEC[] = new String[] { "link", "false" };
    
    private static final String NO_ATTRIBUTES[] = new String[0];
    private static final String ELLIPSES = "...";
    
    private final String name;    
    private final String[] attributeSpec;
    private final Map attributeMap;

    protected ResourceMacro(String name)
    {
        this(name, NO_ATTRIBUTES);
    }

    protected ResourceMacro(String name, String[] attributeSpec)
    {
        Verify.argument((name != null) && (name.length() > 0), "name cannot be null or the empty string");
        // Checks the lowest bit, so only even lengths pass: {"link","false"} (length 2) is
        // accepted, while a length-3 spec is rejected.
        Verify.argument((attributeSpec.length & 0x1) == 0, "attributeSpec does not contain pairs of strings");
        this.name = name;
        this.attributeSpec = attributeSpec;
        // A macro with no attributes shares the immutable Collections.EMPTY_MAP. Calling
        // setAttribute on it therefore throws UnsupportedOperationException from put.
        attributeMap = attributeSpec.length == 0 ? Collections.EMPTY_MAP : new HashMap();
    }
    
    public String getName()
    {
        return name;
    }
    
    public boolean isContentAllowed()
    {
        return false;
    }
    
    public String[] getAttributeSpec()
    {
        return attributeSpec;
    }
    
    public ParsedAttribute getAttribute(String attrName)
    {
        // Returns null for any name that was never set.
        return (ParsedAttribute) attributeMap.get(attrName);
    }
    
    public void setAttribute(String attrName, ParsedAttribute parsedAttribute)
    {
        Verify.argument(attrName != null, "attrName cannot be null");
        Verify.argument(parsedAttribute != null, "parsedAttribute cannot be null");
        attributeMap.put(attrName, parsedAttribute);
    }
    
    public List getChildren()
    {
        return Collections.EMPTY_LIST;
    }
    
    public void addChild(ParsedString child)
    {
        throw new UnsupportedOperationException("Macro <" + getName() + "> does not allow nested content");
    }
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append('<').append(getName());
        for (int i = 0; i < attributeSpec.length; i += 2)
        {
            String attrName = attributeSpec[i];
            // Every attribute named in the spec must have been set before toString is called; an
            // unset one makes get return null and the toString call throw NullPointerException.
            // Values render through each attribute's own toString, so an indirect one appears as
            // "@key".
            String attrValue = attributeMap.get(attrName).toString();
            sb.append(' ').append(attrName).append("=\"").append(attrValue).append('"'); 
        }
        List children = getChildren();
        // With no children the tag closes itself. For example, a macro named "x" with link set
        // directly to "true" renders as <x link="true"/>.
        if (children.isEmpty())
        {
            sb.append("/>");
        }
        else
        {
            sb.append('>');
            for (Iterator i = children.iterator(); i.hasNext();)
            {
                ParsedString child = (ParsedString) i.next();
                sb.append(child.toString());
            }
            sb.append("</").append(getName()).append('>');
        }
        return sb.toString();
    }

    protected static String shortenStringAsNeeded(TextMetrics textMetrics, String string, int availWidth)
    {
        // Worked case: availWidth 50, string width 80, ellipsis width 9. Characters are removed
        // from the end one at a time until the remaining prefix measures 41 or less, and the
        // result is that prefix followed by "...".
        int width = textMetrics.computeWidth(string);
        if (width <= availWidth)
        {
            return string;  // string fits in availWidth, use it unchanged
        }
        int ellipsesWidth = textMetrics.computeWidth(ELLIPSES);
        do
        {
            string = string.substring(0, string.length() - 1);  // shorten the string
            width = textMetrics.computeWidth(string);
            if ((width + ellipsesWidth) <= availWidth)
            {
                // string plus elipsis width now shorter than availWidth
                return new StringBuffer().append(string).append(ELLIPSES).toString();
            }
        }
        while ((string.length() > 0) && ((width + ellipsesWidth) > availWidth));
        // Reached once the string has been shortened to nothing without fitting. "..." is returned
        // even when it is itself wider than availWidth.
        return ELLIPSES;
    }
    
    protected void evaluateStringAsLink(EvaluationContext evalContext, String linkAction, Object linkArg, 
                                        String linkText, String tooltip) throws EvaluationException
    {
        boolean isLink = false;
        // Requires a "link" attribute to have been set, since getAttribute returns null otherwise.
        // The attribute is evaluated on every call, so an indirect value can differ from one
        // context to the next.
        String linkString = getAttribute("link").evaluate(evalContext);
        if (linkString.equals("true"))
        {
            isLink = true;
        }
        else if (!linkString.equals("false"))
        {
            logger.error(new StringBuffer().append("Macro <").append(getName()).
                append("> has illegal attribute value: link=\"").append(linkString).append("\"").toString());
        }
        if (isLink)
        {
            evalContext.addLink(linkAction, linkArg, linkText, tooltip);
        }
        else
        {
            evalContext.addText(linkText);
        }
    }

    /**
     * Wraps a ClassNotFoundException as a NoClassDefFoundError, with the original exception as its
     * cause, so it can be used inside the static logger initializer.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException ex)
        {
            // a missing class is reported as an Error
            Error err = new NoClassDefFoundError();
            err.initCause(ex);
            throw err;
        }
    }
}
