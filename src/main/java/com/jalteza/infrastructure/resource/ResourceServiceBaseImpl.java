/*
 * Loads a resource bundle, parses each value once into a macro tree stored under its key, and
 * evaluates that tree on every lookup. The protected loadResources and addString fill the map; the
 * get overloads supply defaults for missing arguments and funnel into the five-argument get, which
 * evaluates into a fresh EvaluationContext. Lookups log and degrade instead of throwing: a missing
 * key yields the key itself and a failed evaluation yields the unevaluated text.
 */
package com.jalteza.infrastructure.resource;

import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.util.Verify;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.GC;

public abstract class ResourceServiceBaseImpl extends ManagedLifeCycleImpl
        implements ResourceService
{
    private static final Logger logger = Logger.getLogger(ResourceServiceBaseImpl.class);

    /**
     * Added around every value by addString; the root tag is created through the macro factory
     * like any other tag.
     */
    private static final String ROOT_START_TAG = "<fabricatedroot>";
    private static final String ROOT_END_TAG = "</fabricatedroot>";

    protected ResourceServiceBaseImpl(Context context, ResourceMacroFactory macroFactory,
                                      String bundleName)
    {
        Verify.argumentNotNull(macroFactory, "macroFactory");
        Verify.argumentNotNull(bundleName, "bundleName");
        // The context is not checked, and getContext returns it as given.
        this.context = context;
        this.macroFactory = macroFactory;
        this.bundleName = bundleName;
    }

    public Class getRegistrationKey() {
        return ResourceService.class;
    }

    public boolean containsKey(String key) {
        Verify.argument(key != null, "key cannot be null");
        return parsedStringMap.containsKey(key);
    }

    public ResourceString get(String key) {
        Verify.argument(key != null, "key cannot be null");
        return get(key, null);
    }

    public ResourceString get(String key, Object evalArg) {
        Verify.argument(key != null, "key cannot be null");
        return get(key, evalArg, (GC) null);
    }

    public ResourceString get(String key, Object evalArg, GC gc) {
        Verify.argument(key != null, "key cannot be null");
        // With no width given, Integer.MAX_VALUE, the largest int, is used.
        return get(key, evalArg, gc, Integer.MAX_VALUE);
    }

    public ResourceString get(String key, Object evalArg, GC gc, int desiredWidth) {
        Verify.argument(key != null, "key cannot be null");
        // A null GC gives null metrics; otherwise the GC is wrapped in SWTTextMetrics.
        return get(key, evalArg, gc == null ? null : new SWTTextMetrics(gc), desiredWidth);
    }

    public ResourceString get(String key, Object evalArg, TextMetrics textMetrics, int desiredWidth) {
        return get(this, key, evalArg, textMetrics, desiredWidth);
    }

    /**
     * The service placed in the EvaluationContext is a parameter rather than always this, so a
     * caller can evaluate this service's strings with a different service in the context.
     */
    public ResourceString get(ResourceService resourceService, String key, Object evalArg,
            TextMetrics textMetrics, int desiredWidth)
    {
        Verify.argument(key != null, "key cannot be null");

        // get parsed string
        ParsedString parsedString = (ParsedString) parsedStringMap.get(key);
        if (parsedString == null) {
            Exception e = new MissingResourceException("Cannot find resource for key \"" + key
                    + "\" in bundle " + bundleName, bundleName, key);
            logger.error("Cannot find resource:", e);
            // A missing key is logged and its own name is returned as the text, e.g. get("title")
            // gives "title".
            return new ResourceString(key);
        }

        try {
            EvaluationContext evalContext = new EvaluationContext(resourceService, key,
                    evalArg, textMetrics, desiredWidth);
            parsedString.evaluate(evalContext);
            return evalContext.getResourceString();
        } catch (Exception e) {
            logger.error("Cannot evaluate " + key + "=\"" + parsedString + "\":", e);
            // On evaluation failure the unevaluated text of the parsed string is returned.
            return new ResourceString(parsedString.toString());
        }
    }

    public String getString(String key) {
        return get(key).toString();
    }

    public String getString(String key, Object evalArg) {
        return get(key, evalArg).toString();
    }

    public String getString(String key, Object evalArg, GC gc) {
        return get(key, evalArg, gc).toString();
    }

    public String getString(String key, Object evalArg, GC gc, int desiredWidth) {
        return get(key, evalArg, gc, desiredWidth).toString();
    }

    public String getString(String key, Object evalArg, TextMetrics textMetrics, int desiredWidth) {
        return get(key, evalArg, textMetrics, desiredWidth).toString();
    }
    
    public int getInt(String key) {
        Verify.argument(key != null, "key cannot be null");
        String string = getString(key);
        try {
            // Any unparsable text, including the key name returned for a missing key, is logged
            // and gives 0.
            return Integer.parseInt(string);
        } catch (NumberFormatException e) {
            logger.error("Cannot convert resource string to an integer: " + key + "=\""
                    + string + "\":", e);
            return 0;
        }
    }
    
    public Context getContext() {
        return context;
    }

    public Set getKeys() {
        return Collections.unmodifiableSet(parsedStringMap.keySet());
    }

    /**
     * Keys in ignoreKeys are never parsed and never stored, so containsKey reports false for them.
     */
    protected void loadResources(Set ignoreKeys, boolean ignoreUndefinedMacros) {
        Verify.argument(ignoreKeys != null, "ignoreKeys cannot be null");
        // ResourceBundle.getBundle throws MissingResourceException when the bundle cannot be
        // found.
        ResourceBundle bundle = ResourceBundle.getBundle(bundleName);

        ResourceParser resourceParser;
        try {
            // One parser is created and reused for every key of the bundle.
            resourceParser = new ResourceParser(macroFactory);
        } catch (ParseException e) {
            throw new SystemFailureException("Cannot create a SAX parser to parse resource strings", e);
        }

        Enumeration en = bundle.getKeys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            if (ignoreKeys != null && ignoreKeys.contains(key)) {
                continue;
            }
            String value = bundle.getString(key);
            addString(key, value, resourceParser, ignoreUndefinedMacros);
        }
    }

    protected void addString(String key, String value, ResourceParser resourceParser,
            boolean ignoreUndefinedMacros)
    {
        // wrap the string in an invented "root" element so that plain text and
        // sibling macros form a single XML document
        String unparsedString = ROOT_START_TAG + value + ROOT_END_TAG;
        try {
            parsedStringMap.put(key, resourceParser.parseString(unparsedString));
        } catch (ParseException e) {
            // With ignoreUndefinedMacros set, a string using an unknown macro is dropped and its
            // key stays absent; any other failure stores the raw value as plain text, e.g. "Save &
            // exit" is not valid XML and is stored unchanged.
            if (!ignoreUndefinedMacros || !(e instanceof UndefinedMacroException)) {
                logger.error("Cannot parse resource string: " + value, e);
                parsedStringMap.put(key, new ParsedText(value));
            }
        }
    }

    private final Context context;
    private final ResourceMacroFactory macroFactory;
    private final String bundleName;

    /**
     * Maps each resource key to its parsed tree; filled only by addString.
     */
    private final Map parsedStringMap = new HashMap();
}
