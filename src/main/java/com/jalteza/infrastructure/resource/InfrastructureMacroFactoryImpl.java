/*
 * Supplies ResourceMacroFactory with a fixed list of macro implementation classes, each loaded by
 * its fully qualified name. Each class is resolved with Class.forName the first time
 * getMacroClasses runs and is stored in a static field. Later calls reuse the stored Class objects
 * and only build a new array. A class that cannot be found surfaces as a NoClassDefFoundError
 * whose cause is the original ClassNotFoundException.
 */
package com.jalteza.infrastructure.resource;

public class InfrastructureMacroFactoryImpl extends ResourceMacroFactory
{
 // Initialize handler classes; can change these here if different implementations are used
    
    protected Class[] getMacroClasses()
    {
        // Fifteen entries in a fixed order; each one checks its field for null and assigns it on
        // first use inside the expression itself. The array is new on each call, but the Class
        // objects are shared.
        return new Class[] { resourceXMacroClass == null ? (resourceXMacroClass = classForName("com.jalteza.infrastructure.resource.macro.ResourceXMacro")) : resourceXMacroClass, 
                             stringMacroClass == null ? (stringMacroClass = classForName("com.jalteza.infrastructure.resource.macro.StringMacro")) : stringMacroClass, 
                             string0MacroClass == null ? (string0MacroClass = classForName("com.jalteza.infrastructure.resource.macro.String0Macro")) : string0MacroClass, 
                             string1MacroClass == null ? (string1MacroClass = classForName("com.jalteza.infrastructure.resource.macro.String1Macro")) : string1MacroClass, 
                             string2MacroClass == null ? (string2MacroClass = classForName("com.jalteza.infrastructure.resource.macro.String2Macro")) : string2MacroClass, 
                             string3MacroClass == null ? (string3MacroClass = classForName("com.jalteza.infrastructure.resource.macro.String3Macro")) : string3MacroClass, 
                             string4MacroClass == null ? (string4MacroClass = classForName("com.jalteza.infrastructure.resource.macro.String4Macro")) : string4MacroClass, 
                             string5MacroClass == null ? (string5MacroClass = classForName("com.jalteza.infrastructure.resource.macro.String5Macro")) : string5MacroClass, 
                             string6MacroClass == null ? (string6MacroClass = classForName("com.jalteza.infrastructure.resource.macro.String6Macro")) : string6MacroClass, 
                             string7MacroClass == null ? (string7MacroClass = classForName("com.jalteza.infrastructure.resource.macro.String7Macro")) : string7MacroClass, 
                             string8MacroClass == null ? (string8MacroClass = classForName("com.jalteza.infrastructure.resource.macro.String8Macro")) : string8MacroClass, 
                             string9MacroClass == null ? (string9MacroClass = classForName("com.jalteza.infrastructure.resource.macro.String9Macro")) : string9MacroClass, 
                             truncateMacroClass == null ? (truncateMacroClass = classForName("com.jalteza.infrastructure.resource.macro.TruncateMacro")) : truncateMacroClass, 
                             versionMacroClass == null ? (versionMacroClass = classForName("com.jalteza.infrastructure.resource.macro.VersionMacro")) : versionMacroClass, 
                             viewerrorreportMacroClass == null ? (viewerrorreportMacroClass = classForName("com.jalteza.infrastructure.resource.macro.ViewerrorreportMacro")) : viewerrorreportMacroClass };
    }

    /**
     * Static caches shared by every instance; each is null until getMacroClasses first resolves
     * it, and each is visible to the whole package.
     */
    static Class resourceXMacroClass;
    static Class stringMacroClass;
    static Class string0MacroClass;
    static Class string1MacroClass;
    static Class string2MacroClass;
    static Class string3MacroClass;
    static Class string4MacroClass;
    static Class string5MacroClass;
    static Class string6MacroClass;
    static Class string7MacroClass;
    static Class string8MacroClass;
    static Class string9MacroClass;
    static Class truncateMacroClass;
    static Class versionMacroClass;
    static Class viewerrorreportMacroClass;

/**
 * Turns the checked ClassNotFoundException into an unchecked Error, so the method can be called
 * inside expressions such as the array literal above. initCause keeps the missing class name in
 * the stack trace.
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
