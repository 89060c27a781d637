/*
 * Builds every command executor the command library offers, by reflection, against a test stack
 * holding one tracked Word file. For each public CommandLibrary method returning CommandExecutor,
 * argument picks a value for each parameter type, then the method is invoked. Real objects from
 * the stack are preferred, with blank proxies from blank as the fallback. Exceptions thrown inside
 * the factory methods are gathered, so one run reports all of them.
 */
package com.jalteza.application.command;

import static org.junit.Assert.*;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.work.command.CommandExecutor;
import com.jalteza.ui.TestStack;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class CommandLibraryImplTest
{
    /** A value of the given parameter type: real where the stack has one (a tracked document), else a blank entity. */
    private static Object argument(Class type, TestStack stack, File file, Identifier id, DocumentEntity document)
    {
        // Order matters: the tracked document, its latest version and its first OS file are tried
        // first, so a parameter typed Object, or any supertype of these, gets a real entity rather
        // than a fixed value.
        if (type.isInstance(document)) return document;
        if (type.isInstance(document.getLatestKnownVersion())) return document.getLatestKnownVersion();
        if (type.isInstance(document.getOsFiles().get(0))) return document.getOsFiles().get(0);
        if (type == boolean.class) return Boolean.FALSE;
        if (type == long.class) return Long.valueOf(1L);
        if (type == int.class) return Integer.valueOf(1);
        if (type == String.class) return "tester@localhost";
        if (type == File.class) return file;
        if (type == Identifier.class) return id;
        if (type == List.class) return new ArrayList();
        if (type == java.util.Set.class) return new HashSet();
        if (type == VersionDescriptor.class) return new VersionDescriptor(id, id, id, id, 1);
        if (type.isInstance(stack.identity)) return stack.identity;
        if (type.isInstance(stack.machine)) return stack.machine;
        // Only interfaces can be faked with a proxy, so a class parameter with no value above
        // fails the test, naming the type.
        assertTrue("no value for " + type, type.isInterface());
        return blank(type, file, id);
    }

    /** A blank entity of the given interface; its entity getters give blank entities in turn. */
    private static Object blank(Class type, File file, Identifier id)
    {
        // Each call is answered from the method's return type alone, so the entity holds no state:
        // equals is identity and hashCode is the constant 1.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
            Class r = method.getReturnType();
            if (method.getName().equals("equals")) return proxy == args[0];
            if (method.getName().equals("hashCode")) return 1;
            if (r == boolean.class) return false;
            if (r == int.class || r == long.class || r == short.class) return r == long.class ? (Object) 0L : (Object) 0;
            if (r == Identifier.class) return id;
            if (r == String.class) return "x";
            if (r == File.class) return file;
            // Getters typed as program domain interfaces return a fresh blank entity on each call,
            // so chains of entity getters can be followed; other reference types give null.
            if (r.isInterface() && r.getName().startsWith("com.jalteza.domain")) return blank(r, file, id);
            return null;
        });
    }

    @Test(timeout = 120000)
    public void buildsEveryCommandItOffers() throws Exception
    {
        TestStack stack = new TestStack();
        try
        {
            CommandLibrary library = stack.appContext.getCommandLibrary();
            File file = stack.newWordFile("report.doc");
            DocumentEntity document = stack.track(file);
            Identifier id = document.getId();
            List failures = new ArrayList();
            int built = 0;
            Method[] methods = CommandLibrary.class.getMethods();
            for (int i = 0; i < methods.length; i++)
            {
                if (!CommandExecutor.class.equals(methods[i].getReturnType())) continue;
                Class[] types = methods[i].getParameterTypes();
                Object[] args = new Object[types.length];
                for (int j = 0; j < types.length; j++) args[j] = argument(types[j], stack, file, id, document);
                try
                {
                    // An AssertionError from a null result is not wrapped and stops the loop at
                    // once. Only exceptions thrown by the factory method itself arrive wrapped in
                    // InvocationTargetException and are collected.
                    assertNotNull(methods[i].getName(), methods[i].invoke(library, args));
                    built++;
                }
                catch (InvocationTargetException e)
                {
                    failures.add(methods[i] + ": " + e.getCause());
                }
            }
            assertEquals(failures.toString(), 0, failures.size());
            // Guards against the filter matching nothing: with no executor methods found, failures
            // would be empty and the test would pass vacuously.
            assertTrue(built >= 70);
        }
        finally
        {
            stack.close();
        }
    }
}
