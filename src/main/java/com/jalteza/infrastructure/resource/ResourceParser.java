/*
 * Turns one resource string written as XML into a tree of macros and text runs. parseString feeds
 * the string to a single SAX reader that is reused across calls, and the inner handler builds the
 * tree as events arrive. Each start tag creates a macro through the factory, fills its attributes
 * from the macro's attribute spec, and attaches it to the enclosing macro or makes it the root.
 * Text between tags is buffered and added as a text child when the next tag opens or closes, so
 * children keep document order. The first element becomes the returned root.
 */
package com.jalteza.infrastructure.resource;

import com.jalteza.util.Verify;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class ResourceParser {
    /** Creates and initializes a resource string parser. */
    public ResourceParser(ResourceMacroFactory macroFactory) throws ParseException {
        Verify.argumentNotNull(macroFactory, "macroFactory");
        this.macroFactory = macroFactory;

        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            saxParserFactory.setValidating(false);
            // resource strings never carry a DTD; refuse one to keep external entities out
            saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            xmlReader = saxParser.getXMLReader();
            // The one handler instance is bound once here and reused for every parseString call,
            // which is why it resets its state in startDocument.
            xmlReader.setContentHandler(saxContentHandler);
        } catch (ParserConfigurationException e) {
            throw new ParseException("Cannot initialize SAX parser:", e);
        } catch (SAXException e) {
            throw new ParseException("Cannot initialize SAX parser:", e);
        }
    }

    /**
     * Parses unparsedString and returns the parsed string.
     *
     * @param unparsedString string to be parsed
     * @return the parsed version of unparsedString
     * @throws ParseException if unparsedString cannot be parsed
     */
    public ParsedString parseString(String unparsedString) throws ParseException {
        Verify.argument(unparsedString != null, "unparsedString cannot be null");

        // parse text
        try {
            // The parse runs synchronously, so when it returns the handler holds the root built
            // for this string.
            xmlReader.parse(new InputSource(new StringReader(unparsedString)));
            return saxContentHandler.getParsedString();
        } catch (ParseException e) {
            // Handler errors are rethrown as they are rather than wrapped, so subclasses such as
            // UndefinedMacroException keep their type for callers that test it.
            throw e;
        } catch (SAXException e) {
            throw new ParseException("Cannot parse resource string:", e);
        } catch (IOException e) {
            throw new ParseException("Cannot parse resource string:", e);
        }
    }

    /**
     * Fills each declared attribute of macro from the tag's attributes or its default, and rejects
     * missing required ones and any undeclared ones.
     */
    private static void parseAttributes(ResourceMacro macro, Attributes attributes)
            throws ParseException
    {
        Verify.argument(attributes != null, "attributes cannot be null");
        Verify.argument(macro != null, "macro cannot be null");

        // parse the attributes
        AttributesImpl attributesImpl = new AttributesImpl(attributes);
        // The spec is a flat array of name/default pairs; a null default marks the attribute as
        // required.
        String[] attributeSpec = macro.getAttributeSpec();
        for (int i = 0; i < attributeSpec.length; i += 2) {
            String attrName = attributeSpec[i];
            String defaultValue = attributeSpec[i + 1];

            Verify.argument(attrName != null, "attribute name cannot be null");
            
            // For an absent attribute getIndex gives -1 and getValue(-1) gives null, which selects
            // the default branch.
            int index = attributesImpl.getIndex(attrName);
            String attrValue = attributesImpl.getValue(index);
            if (attrValue != null) {
                // Matched attributes are removed so that whatever remains afterwards was not
                // declared by the macro.
                attributesImpl.removeAttribute(index);
            } else {
                if (defaultValue == null) {
                    throw new ParseException("Macro <" + macro.getName()
                            + "> does not have required attribute '" + attrName + "'");
                }
                attrValue = defaultValue;
            }

            ParsedAttribute parsedAttribute;
            // A leading "@" makes the value indirect, keeping the text after it; e.g. width="@w"
            // yields ParsedAttributeIndirect("w"), while a default of "red" yields
            // ParsedAttributeDirect("red").
            if (attrValue.startsWith("@")) {
                parsedAttribute = new ParsedAttributeIndirect(attrValue.substring(1));
            } else {
                parsedAttribute = new ParsedAttributeDirect(attrValue);
            }
            macro.setAttribute(attrName, parsedAttribute);
        }

        // see if some attributes are left over
        if (attributesImpl.getLength() != 0) {
            throw new ParseException("Macro <" + macro.getName()
                    + "> has undefined attribute: " + attributesImpl.getQName(0));
        }
    }

    /**
     * SAX callbacks that build one ParsedString tree per parse; its state is valid only between
     * startDocument and endDocument of a single parse.
     */
    private class SaxContentHandler extends DefaultHandler {
        // complete (nested) tree of parsed macros for the string being parsed
        private ParsedString root;

        // nesting of currently active macros being processed by the SAX parser;
        // top macro on the stack is always the current macro receiving content
        private final List macroStack = new ArrayList();

        // accumulator of text from characters() calls
        // processed and reset when the next start or end tag is encountered
        private final StringBuffer ongoingTextRun = new StringBuffer(100);

        /** *** ContentHandler interface *** **/

        public void characters(char[] ch, int start, int length) throws SAXException {
            // Text belongs to the innermost open macro; a macro that disallows content rejects
            // even whitespace, so "<m> </m>" fails while "<m/>" parses.
            ResourceMacro currentMacro = (ResourceMacro) macroStack.get(macroStack.size() - 1);
            if (!currentMacro.isContentAllowed()) {
                throw new ParseException("<" + currentMacro.getName()
                        + "> cannot contain nested text (was <" + currentMacro.getName()
                        + "/> intended?)");
            }

            // append the new characters to the accumulator
            ongoingTextRun.append(ch, start, length);
        }

        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException
        {
            ResourceMacro currentMacro = null;
            if (!macroStack.isEmpty()) {
                // add any pending text to the current macro on the top of the stack
                currentMacro = (ResourceMacro) macroStack.get(macroStack.size() - 1);
                if (!currentMacro.isContentAllowed()) {
                    throw new ParseException("<" + currentMacro.getName()
                            + "> cannot contain nested macros such as <" + qName
                            + "> (was <" + currentMacro.getName() + "/> intended?)");
                }
                // Pending text is flushed before the new macro is attached so that children keep
                // document order; e.g. "a<b/>c" gives children text "a", macro b, text "c".
                if (ongoingTextRun.length() > 0) {
                    currentMacro.addChild(new ParsedText(ongoingTextRun.toString()));
                    ongoingTextRun.setLength(0);
                }
            }
            
            // create the macro
            ResourceMacro newMacro;
            try {
                // create returns null for a name that is not registered; reflection failures while
                // constructing are wrapped as parse errors.
                newMacro = macroFactory.create(qName);
            } catch (IllegalAccessException e) {
                throw new ParseException("Cannot instantiate macro <" + qName + ">:", e);
            } catch (InstantiationException e) {
                throw new ParseException("Cannot instantiate macro <" + qName + ">:", e);
            } catch (InvocationTargetException e) {
                throw new ParseException("Cannot instantiate macro <" + qName + ">:", e);
            }
            if (newMacro == null) {
                // A distinct exception type lets the loader choose to skip strings that use
                // unknown macros.
                throw new UndefinedMacroException("Undefined macro <" + qName + ">");
            }
            // Attributes are parsed before the macro is attached, so a macro with bad attributes
            // never enters the tree.
            parseAttributes(newMacro, attributes);
            if (currentMacro == null) {
                root = newMacro;
            } else {
                currentMacro.addChild(newMacro);
            }
            // Pushing the macro makes it the receiver of its own text and nested tags until its
            // end tag.
            macroStack.add(newMacro);
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            // grab next chunk of text as a child string
            if (ongoingTextRun.length() > 0) {
                ResourceMacro currentMacro = (ResourceMacro) macroStack.get(macroStack.size() - 1);
                currentMacro.addChild(new ParsedText(ongoingTextRun.toString()));
                ongoingTextRun.setLength(0);
            }
            
            // finished with current macro
            macroStack.remove(macroStack.size() - 1);
        }

        public void startDocument() throws SAXException {
            // Clearing here discards anything left by an earlier parse that failed midway, so
            // reusing the reader starts clean.
            macroStack.clear();
            ongoingTextRun.setLength(0);
            root = null;
        }

        public void endDocument() throws SAXException {
            assert macroStack.isEmpty() : "macroStack not empty at end of document";
            assert ongoingTextRun.length() == 0 : "ongoingTextRun buffer not empty at end of document";
        }

        /**
         * Returns null until a parse has seen a start tag.
         */
        public ParsedString getParsedString() {
            return root;
        }
    }

    private final ResourceMacroFactory macroFactory;

    private final SaxContentHandler saxContentHandler = new SaxContentHandler();
    private final XMLReader xmlReader;
}
