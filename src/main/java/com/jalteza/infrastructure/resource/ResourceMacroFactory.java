package com.jalteza.infrastructure.resource;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.resource.macro.FabricatedRootMacro;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Registry from macro name to the no-arg constructor of a ResourceMacro subclass. It is filled in
 * doStart() and read by create().
 */
public abstract class ResourceMacroFactory extends ManagedLifeCycleImpl {

    private static final Logger logger = Logger.getLogger(ResourceMacroFactory.class);

    /** Protected no-arg constructor. */
    protected ResourceMacroFactory() {
        // nothing to do--macro registration happens in doStart()
    }

    /**
     * @return array of ResourceMacro subclasses to be registered for this service
     */
    protected abstract Class[] getMacroClasses();

    public Class getRegistrationKey() {
        return ResourceMacroFactory.class;
    }

    /**
     * A field's modifiers must equal exactly this set. A public static final field with any
     * further modifier, such as transient or volatile, is not taken as the macro name.
     */
    private static final int PUBLIC_STATIC_FINAL = Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL;

    private static final Class[] CONSTRUCTOR_PARAMETER_TYPES = new Class[0];

    private final Map macroMap = new HashMap();

    /**
     * FabricatedRootMacro is registered before the subclass's macros, so the root wrapper tag
     * resolves even if getMacroClasses() is empty.
     */
    protected void doStart() {
        super.doStart();
        // register FabricatedRootMacro first
        registerMacro(FabricatedRootMacro.class);

        // now register all other macros
        Class[] macroClasses = getMacroClasses();
        for (int i = 0; i < macroClasses.length; ++i) {
            registerMacro(macroClasses[i]);
        }
    }

    /**
     * Extracts the macro's name and stores its no-arg constructor in the macro
     * map. Duplicate macro names and other errors are recorded in the logger.
     */
    private void registerMacro(Class macroClass) {
        boolean success = false;
        try {
            Constructor constructor = macroClass.getConstructor(CONSTRUCTOR_PARAMETER_TYPES);
            String macroName = findMacroName(macroClass);
            // On a duplicate name, put has already stored the new constructor, so the class
            // registered last wins. The error log is the only sign of the clash.
            Constructor oldConstructor = (Constructor) macroMap.put(macroName, constructor);
            if (oldConstructor == null) {
                success = true;
            } else {
                logger.error("Duplicate macro <" + macroName
                        + "> defined by " + oldConstructor.getDeclaringClass()
                        + " and " + macroClass);
            }
        } catch (NoSuchFieldException e) {
            logger.error("Cannot find macro name for " + macroClass + ":", e);
        } catch (NoSuchMethodException e) {
            logger.error("Cannot find appropriate constructor for " + macroClass + ":", e);
        } catch (IllegalAccessException e) {
            logger.error("Cannot access 'public static final String' field of " + macroClass + ":", e);
        }
        // Failures are logged and registration goes on with the next class. With assertions
        // enabled, the first failure stops start-up instead.
        assert success;
    }

    /**
     * Constructs an instance of the named ResourceMacro. If the named macro
     * has not been registered, returns null.
     *
     * @param macroName the name of the macro
     */
    public ResourceMacro create(String macroName)
            throws IllegalAccessException, InstantiationException,
            InvocationTargetException
    {
        Constructor constructor = (Constructor) macroMap.get(macroName);
        // Each call builds a new instance, so no two parsed strings share a macro's attributes or
        // children.
        return constructor == null ? null : (ResourceMacro) constructor.newInstance(null);
    }

    /**
     * Returns the value of the only <u>public static final String</u> field
     * found in macroClass, or throws NoSuchFieldException if either no such
     * field is found or if more than one such field is found.
     */
    private static String findMacroName(Class macroClass)
            throws IllegalAccessException, NoSuchFieldException
    {
        String name = null;
        // getFields() returns only public fields, inherited ones included. A name constant in a
        // superclass therefore counts too and can trigger the "more than one" error.
        Field[] fields = macroClass.getFields();
        for (int i = 0; i < fields.length; ++i) {
            Field field = fields[i];

            // skip if not appropriate macro name field
            if (field.getModifiers() != PUBLIC_STATIC_FINAL) continue;
            if (!field.getType().equals(String.class)) continue;

            // if macro name already defined, throw an exception
            if (name != null) {
                throw new NoSuchFieldException("More than one 'public static final String' field");
            }
            
            // found the macro name, mark the search as "found"
            name = (String) field.get(null);
        }

        if (name == null) {
            // if macro name was never found, throw an exception
            throw new NoSuchFieldException("No 'public static final String' field");
        }

        // we were successful
        return name;
    }
}
