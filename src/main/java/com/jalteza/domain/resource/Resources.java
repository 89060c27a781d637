package com.jalteza.domain.resource;

import com.jalteza.infrastructure.resource.ResourceService;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * Resources convenience class. Provides a simple way to access resource
 * services.
 * <P>
 * Before calling the methods in this class, the service must be initialized by
 * calling the Resources.init() method. Usually, the init() method is called at
 * the same time that a ResourceService instance is started.
 * </P>
 */
public final class Resources
{
    //=========================================================================
    // Fields
    //=========================================================================

    // Logger
    private static final Logger logger = Logger.getLogger(
        (Resources.resourcesClass == null) ?
        (resourcesClass =
             classForName("com.jalteza.domain.resource.Resources")) :
        Resources.resourcesClass);

    // The wrapped ResourceService instance.
    private static ResourceService resourceService = null;

    //=========================================================================
    // Constructors
    //=========================================================================

    /**
     * This is a utility class. The constructor is private.
     */
    private Resources()
    {
    } // end constructor

    //=========================================================================
    // Public methods
    //=========================================================================

    /**
     * Initialize delegation to the given resource service.
     *
     * @param serviceToWrap The ResourceService instance to wrap.
     */
    public static void init(ResourceService serviceToWrap)
    {
        // If we already have a resource service, then we are being asked to 
        // wrap a new one, but we can only wrap one service instance at 
        // a time, so log a warning. (But it might be null if wrapping service ended.)
        if ((null != resourceService) && (null != serviceToWrap))
        {
            // Warns only when one live service replaces another. A first init and a clearing call
            // with null log nothing.
            logger.warn("Resources convenience class cannot wrap multiple ResourceService instances; most recent instance will be used");
        }

        // The last call wins, and null disables every lookup until the next init.
        resourceService = serviceToWrap;
    }

    /**
     * Determine if a key is valid. Keys correspond to resources.
     *
     * @param key the key
     *
     * @return true if the key exists; else false
     */
    public static boolean containsKey(String key)
    {
        // Every lookup checks init first. Calls before init, or after init(null), fail in
        // Verify.state with the message below instead of with a NullPointerException.
        verifyInit();
        return resourceService.containsKey(key);
    }

    /**
     * Get the ResourceString of a key.
     *
     * @param key the key
     *
     * @return the ResourceString obtained from the key
     *
     * @element.precondition key != null
     */
    public static ResourceString get(String key)
    {
        verifyInit();
        return resourceService.get(key);
    }

    /**
     * Get the ResourceString of a key.
     *
     * @param key the key
     * @param evalArg the evaluation object; only used by macros; use a null if
     *            not required
     *
     * @return the ResourceString obtained from the key
     *
     * @element.precondition key != null
     */
    public static ResourceString get(String key, Object evalArg)
    {
        verifyInit();
        return resourceService.get(key, evalArg);
    }

    /**
     * Get the ResourceString of a key.
     *
     * @param key the key
     * @param evalArg the evaluation object; only used by macros; use a null if
     *            not required
     * @param gc the graphics context; only used by macros; use a null if not
     *            required
     *
     * @return the ResourceString obtained from the key
     *
     * @element.precondition key != null
     */
    public static ResourceString get(String key, Object evalArg, GC gc)
    {
        verifyInit();
        return resourceService.get(key, evalArg, gc);
    }

    /**
     * Get the resource string of a key.
     *
     * @param key the key
     * @param evalArg the evaluation object; only used by macros; use a null if
     *            not required
     * @param gc the graphics context; only used by macros; use a null if not
     *            required
     * @param lineWidth the line width; only used by macros; use a negative
     *            value if not required
     *
     * @return the ResourceString obtained from the key
     *
     * @element.precondition key != null
     * @element.precondition lineWidth value implies width
     */
    public static ResourceString get(String key, Object evalArg, GC gc,
                              int lineWidth)
    {
        verifyInit();
        return resourceService.get(key, evalArg, gc, lineWidth);
    }

    /**
     * Get the string value of a key.
     *
     * @param key the key
     *
     * @return the string value obtained from the key
     */
    public static String getString(String key)
    {
        verifyInit();
        return resourceService.getString(key);
    }

    /**
     * Get the string value of a key.
     *
     * @param key the key
     * @param evalArg the evaluation object; only used by macros; use a null if
     *            not required
     *
     * @return the string value obtained from the key
     */
    public static String getString(String key, Object evalArg)
    {
        verifyInit();
        return resourceService.getString(key, evalArg);
    }

    /**
     * Get the string value of a key.
     *
     * @param key the key
     * @param evalArg the evaluation object; only used by macros; use a null if
     *            not required
     * @param gc the graphics context; only used by macros; use a null if not
     *            required
     *
     * @return the string value obtained from the key
     */
    public static String getString(String key, Object evalArg, GC gc)
    {
        verifyInit();
        return resourceService.getString(key, evalArg, gc);
    }

    /**
     * Get the string value of a key.
     *
     * @param key the key
     * @param evalArg the evaluation object; only used by macros; use a null if
     *            not required
     * @param gc the graphics context; only used by macros; use a null if not
     *            required
     * @param lineWidth the line width; only used by macros; use a negative
     *            value if not required
     *
     * @return the string value obtained from the key
     *
     * @element.precondition key != null
     * @element.precondition lineWidth value implies width
     */
    public static String getString(String key, Object evalArg, GC gc,
                            int lineWidth)
    {
        verifyInit();
        return resourceService.getString(key, evalArg, gc, lineWidth);
    }

    /**
     * Get the integer value of a key.
     *
     * @param key the key
     *
     * @return the integer value obtained from the key
     */
    public static int getInt(String key)
    {
        verifyInit();
        return resourceService.getInt(key);
    }

    /**
     * Create a Font given the localized nameKey,
     * localized sizeKey, and localized styleKey.
     *
     * @param display the display
     * @param nameKey the name key for the font name
     * @param sizeKey the size (in dot size) key for the font size
     * @param styleKey the style key for the font style
     *
     * @return the created Font
     *
     * @element.precondition The resource string of nameKey is a valid font name
     * @element.precondition The resource integer of size key is a positive integer
     * @element.precondition The resource string of styleKey is "normal" or
     *    "bold" or "italic".
     */
    public static Font createFont(Display display, String nameKey, String sizeKey,
                                  String styleKey)
    {
        // All three keys are read before the font is built. The size key must hold an integer
        // resource.
        return createFont(display, getString(nameKey), getInt(sizeKey), getString(styleKey));
    }

    /**
     * Create a Font given name, size, and style
     *
     * @param display the display
     * @param name the name value for the font name
     * @param dots the size dot size for the font size
     * @param style the style for the font style
     *
     * @return the created Font
     *
     * @element.precondition The string of nameKey is a valid font name
     * @element.precondition The size key is a positive integer
     * @element.precondition The string of styleKey is "normal" or
     *    "bold" or "italic".
     */
    public static Font createFont(Display display, String name, int dots,
                                  String style)
    {
        // Matching is case-insensitive. Any other value, including null, falls back to SWT.NORMAL,
        // since equalsIgnoreCase(null) is false.
        return createFont(display, name, dots,
                          "normal".equalsIgnoreCase(style)?SWT.NORMAL:
                          ("bold".equalsIgnoreCase(style)?SWT.BOLD:
                           ("italic".equalsIgnoreCase(style)?SWT.ITALIC:
                            SWT.NORMAL)));
    }

    /**
     * Create a Font given name, size, and style
     *
     * @param display the display
     * @param name the name value for the font name
     * @param dots the size dot size for the font size
     * @param style the style for the font style
     *
     * @return the created Font
     *
     * @element.precondition The string of nameKey is a valid font name
     * @element.precondition The size key is a positive integer
     * @element.precondition The string of styleKey is "normal" or
     *    "bold" or "italic".
     */
    public static Font createFont(Display display, String name, int dots,
                                  int style)
    {
        // Checks init even though no resource is read here, so all createFont variants share the
        // same precondition.
        verifyInit();

        Point dpi = display.getDPI();
        // Converts a pixel size to points using the vertical DPI, in float arithmetic. Example: 16
        // dots at 96 dpi give 12 points; 13 dots give 9.75, rounded to 10.
        int points = Math.round(72.0f*dots/dpi.y);

        FontData fData = new FontData(name, points, style);
        // A new SWT Font is returned on every call; the caller owns it and must dispose it.
        return new Font(display, fData);

    }

    //=========================================================================
    // Private methods
    //=========================================================================

    /**
     * Verify that Resources has been initialized.
     */
    private static void verifyInit()
    {
        // Shared by every public lookup.
        Verify.state(resourceService != null, "init method has not been called yet");
    }

    // Loads a class by name; a missing class is rethrown as NoClassDefFoundError.
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Cached class for the logger lookup, filled on first use.
     */
    static Class resourcesClass;
}
