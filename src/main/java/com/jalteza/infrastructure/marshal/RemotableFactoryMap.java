/*
 * Keeps a registry of RemotableFactory instances keyed by marshaling type and resolves a type
 * number to its factory. On start it first registers a fixed pair of base factories and then those
 * returned by the subclass's getRemotableFactories, so it is empty until started. When two
 * factories share a type, the later one replaces the earlier and a warning is logged, which means
 * a subclass factory can override a base factory. A lookup for an unregistered type throws
 * UnknownObjectTypeException.
 */
package com.jalteza.infrastructure.marshal;

import com.jalteza.domain.identity.remotable.MachineRemotable;
import com.jalteza.domain.identity.remotable.PublicKeyRemotable;
import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.util.Verify;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public abstract class RemotableFactoryMap extends ManagedLifeCycleImpl {
    private static final Logger logger = Logger.getLogger(RemotableFactoryMap.class);

    private Map remotableFactoryMap;

    /**
     * These are registered before the subclass's factories, so a subclass factory with the same
     * type number takes their place.
     */
    private final RemotableFactory[] baseRemotableFactories = new RemotableFactory[] {
        MachineRemotable.FACTORY,
        PublicKeyRemotable.FACTORY,
    };

    public RemotableFactoryMap() {
        remotableFactoryMap = new HashMap();
    }

    public RemotableFactoryMap(InfrastructureContext icontext) {
        this();
    }

    public Class getRegistrationKey() {
        return RemotableFactoryMap.class;
    }

    /**
     * The subclass array is checked before anything is registered, so a null array leaves the map
     * empty.
     */
    protected void doStart() {
        super.doStart();

        RemotableFactory[] remotableFactories = getRemotableFactories();
        Verify.state(remotableFactories != null, "Remotable class array is null");

        for (int x = 0; x < baseRemotableFactories.length; x++) {
            registerFactory(baseRemotableFactories[x]);
        }

        for (int x = 0; x < remotableFactories.length; x++) {
            registerFactory(remotableFactories[x]);
        }
    }

    public abstract RemotableFactory[] getRemotableFactories();

    /**
     * The key is the factory's marshaling type; with the same type registered twice, put keeps the
     * second factory and returns the first, which triggers the warning.
     */
    protected void registerFactory(RemotableFactory remotableFactory) {
        Verify.argument(remotableFactory != null, "Remotable class reference cannot be null");

        Integer key = new Integer(remotableFactory.getMarshalingType());

        Object old = remotableFactoryMap.put(key, remotableFactory);
        if (old != null) {
            logger.warn("Duplicate registration for class ID " + key + ": old=" + old + ", new=" + remotableFactory);
        }
    }

    /**
     * If called before doStart, the map is empty and every type throws here.
     */
    public RemotableFactory getFactory(int objectType) throws UnknownObjectTypeException {
        RemotableFactory factory = (RemotableFactory)remotableFactoryMap.get(new Integer(objectType));
        if (factory == null) {
            throw new UnknownObjectTypeException("Unknown object type: " + objectType);
        }

        return factory;
    }
 
    
    static Class registrationKeyClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
