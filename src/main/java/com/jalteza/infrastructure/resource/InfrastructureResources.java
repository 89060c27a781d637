/*
 * Static front for a single ResourceService, so code without a service reference can look up
 * strings, resource strings and ints. init stores the service. Every lookup first checks that a
 * service is present and then delegates to it with the same arguments. Only the most recently
 * registered service is kept.
 */
package com.jalteza.infrastructure.resource;

import com.jalteza.util.Verify;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.GC;

public final class InfrastructureResources
{
    static Class infrastructureResourcesClass;

    /**
     * Resolves this class by name, caches it in infrastructureResourcesClass, and then uses it as
     * the logger category.
     */
    private static final Logger logger = Logger.getLogger(infrastructureResourcesClass == null ? (infrastructureResourcesClass = classForName("com.jalteza.infrastructure.resource.InfrastructureResources")) : infrastructureResourcesClass);
    private static ResourceService resourceService = null;

    private InfrastructureResources() {}
    
    public static void init(ResourceService serviceToWrap) 
    {
        // The warning fires only when a non-null service replaces another non-null one. Passing
        // null clears the service silently, after which every lookup fails verifyInit.
        if (resourceService != null && serviceToWrap != null)
        {
            logger.warn("Resources convenience class cannot wrap multiple ResourceService instances; "
                          + "most recent instance will be used");
        }
        resourceService = serviceToWrap;
    }

    public static boolean containsKey(String key) 
    { 
        verifyInit(); 
        return resourceService.containsKey(key);
    }

    public static ResourceString get(String key) 
    {
        verifyInit(); 
        return resourceService.get(key);
    }
    
    public static ResourceString get(String key, Object evalArg) 
    {
        verifyInit(); 
        return resourceService.get(key, evalArg);
    }
    
    public static ResourceString get(String key, Object evalArg, GC gc) 
    {
        verifyInit(); 
        return resourceService.get(key, evalArg, gc);
    }
        
    public static ResourceString get(String key, Object evalArg, GC gc, int lineWidth) 
    {
        verifyInit(); 
        return resourceService.get(key, evalArg, gc, lineWidth);
    }
    
    public static String getString(String key) 
    {
        verifyInit(); 
        return resourceService.getString(key);
    }

    public static String getString(String key, Object evalArg) 
    {
        verifyInit(); 
        return resourceService.getString(key, evalArg);
    }
    
    public static String getString(String key, Object evalArg, GC gc) 
    {
        verifyInit(); 
        return resourceService.getString(key, evalArg, gc);
    }
    
    public static String getString(String key, Object evalArg, GC gc, int lineWidth) 
    {
        verifyInit(); 
        return resourceService.getString(key, evalArg, gc, lineWidth);
    }
    
    public static int getInt(String key) 
    {
        verifyInit(); 
        return resourceService.getInt(key);
    }

    private static void verifyInit()
    {
        // Guards every lookup. The condition stays false until init has stored a non-null service,
        // so calls made before init are stopped here instead of reaching a null field.
        Verify.state(resourceService != null, "init method has not been called yet");
    }

    /**
     * Same conversion as elsewhere: a missing class becomes a NoClassDefFoundError with the
     * ClassNotFoundException as its cause, which lets it be used in a static field initializer.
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
