/*
 * Looks up resource strings by key and evaluates them, optionally against an argument and text
 * metrics with a target width, returning either a ResourceString or its plain text. Each getString
 * overload mirrors a get overload with the same arguments.
 */
package com.jalteza.infrastructure.resource;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

import java.util.Set;

import org.eclipse.swt.graphics.GC;

public interface ResourceService extends ManagedLifeCycle {

    public boolean containsKey(String key);

    public ResourceString get(String key);

    public ResourceString get(String key, Object evalArg);

    public ResourceString get(String key, Object evalArg, GC gc);

    public ResourceString get(String key, Object evalArg, GC gc, int desiredWidth);

    /**
     * The most general lookup; the other get overloads take subsets of these arguments.
     */
    public ResourceString get(String key, Object evalArg, TextMetrics textMetrics, int desiredWidth);

    public String getString(String key);

    public String getString(String key, Object evalArg);

    public String getString(String key, Object evalArg, GC gc);

    public String getString(String key, Object evalArg, GC gc, int desiredWidth);

    public String getString(String key, Object evalArg, TextMetrics textMetrics, int desiredWidth);

    /**
     * Reads the resource as text and converts it to an int.
     */
    public int getInt(String key);

    public Context getContext();

    public Set getKeys();
}
