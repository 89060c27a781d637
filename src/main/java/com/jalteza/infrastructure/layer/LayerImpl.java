/*
 * Builds a chain of service layers, where each layer owns a container of services and may sit on
 * one sublayer whose container is its parent. The protected constructor builds the whole chain
 * recursively from an array of layer classes, and each layer registers a context and its default
 * services. Starting runs bottom-up: the sublayer first, then this layer's lifecycle services in
 * list order. Pre-stopping, stopping and disposing run top-down: this layer's services in reverse
 * order, then the sublayer, with errors collected and thrown together at the end. Proxy
 * placeholders can replace services and are skipped by every lifecycle pass.
 */
package com.jalteza.infrastructure.layer;

import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;
import com.jalteza.infrastructure.lifecycle.ShutdownException;
import com.jalteza.util.Verify;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.picocontainer.ComponentAdapter;
import org.picocontainer.MutablePicoContainer;

/**
 * A partial implementation of the Layer interface.
 */
public abstract class LayerImpl implements Layer {

    private static final Logger logger = Logger.getLogger(LayerImpl.class);

    private LayerImpl subLayer;
    private LayerPicoContainer pico;
    private boolean isPreStoppped;

    /**
     * Finds the public constructor that takes a single Class[] argument, since partypes.getClass()
     * is Class[].class; every layer class reached through a sublayer array must declare one, or
     * construction fails with SystemFailureException.
     */
    private static Constructor findLayerConstructor(Class layer) {
        Verify.argumentNotNull(layer, "layer");
        Verify.argument(LayerImpl.class.isAssignableFrom(layer));
        Class[] partypes = new Class[1];
        partypes[0] = partypes.getClass();
        try {
            Constructor constructor = layer.getConstructor(partypes);
            assert constructor != null;
            return constructor;
        } catch (NoSuchMethodException e) {
            throw new SystemFailureException("Unable to find constructor for LayerImpl", e);
        }

    }
    /**
     * Builds the sublayer chain head-first: for sublayers {B, C}, this calls B's constructor with
     * {C}, which calls C's with an empty array, so C has no sublayer and B wraps C. Each sublayer
     * picks its own default services in its own constructor. defaultServiceClasses must be
     * non-null; an empty array registers only the context.
     */
    protected LayerImpl(Class[] sublayers, Class[] defaultServiceClasses) {
        Layer immediateSublayer = null;
        if (sublayers != null && sublayers.length > 0) {
            Class immediateSublayerClass = sublayers[0];
            Constructor constructor = findLayerConstructor(immediateSublayerClass);
            // Drops the first entry so the sublayer just built receives the rest of the chain.
            Class[] remainingSublayerClasses = new Class[sublayers.length-1];
            System.arraycopy(sublayers, 1, remainingSublayerClasses, 0, sublayers.length-1);
            try {
                Object[] arglist = new Object[1];
                arglist[0] = remainingSublayerClasses;
                immediateSublayer = (LayerImpl) constructor.newInstance(arglist);
            } catch (IllegalAccessException e) {
                throw new SystemFailureException("Unable to construct layer", e);
            } catch (InvocationTargetException e) {
                throw new SystemFailureException("Unable to construct layer", e);
            } catch (InstantiationException e) {
                throw new SystemFailureException("Unable to construct layer", e);
            }
        }
        initialize(immediateSublayer, defaultServiceClasses);
    }

    /**
     * Runs from the superclass constructor, so the createContext and registerService calls below
     * happen before any subclass constructor body has run.
     */
    private void initialize(Layer subLayer, Class[] defaultServiceClasses) {
        Verify.argument(subLayer == null || subLayer instanceof LayerImpl, "subLayer must be an instance of LayerImpl");

        this.subLayer = (LayerImpl) subLayer;

        // A bottom layer gets a root container; any other layer gets one built on the sublayer's
        // container and is added to it as a child.
        if (subLayer == null) {
            pico = new LayerPicoContainer();
        } else {
            MutablePicoContainer picoSubContainer = this.subLayer.pico;
            pico = new LayerPicoContainer(picoSubContainer);
            picoSubContainer.addChildContainer(pico);
        }

        // Register the context instance
        Context entityContext = createContext(this);
        registerContextInstance(entityContext);

        for ( int i = 0; i < defaultServiceClasses.length; i++ ) {
            registerService(defaultServiceClasses[i]);
        }

        // Reset the pre-stopped flag.
        isPreStoppped = false;

        logger.debug("Constructed " + this);
    }

    /**
     * Supplies the Context that each layer registers in its container at construction; getContext
     * later returns it.
     */
    protected abstract Context createContext(Layer layer);

    /**
     * Registers a pre-created Context instance with this layer.
     *
     * @param context the Context to register
     * @post The analog functions getContext() and containsService(Context.class) will return the provided context object.
     */
    public final void registerContextInstance(Context context) {
        Verify.argumentNotNull(context, "context");
        pico.registerComponentInstance(context);
    }

    /**
     * Registers the class itself; the container creates the instance when it is first requested.
     */
    public final void registerService(Class serviceClass) {
        Verify.argumentNotNull(serviceClass, "serviceClass");
        pico.registerComponentImplementation(serviceClass);
    }

    public void registerServiceInstance(Object serviceInstance) {
        Verify.argumentNotNull(serviceInstance, "serviceInstance");
        pico.registerComponentInstance(serviceInstance);
    }

    public void unregisterService(Class serviceClass) {
        Verify.argumentNotNull(serviceClass, "serviceClass");
        pico.unregisterComponent(serviceClass);
    }

    /**
     * Register a set of service classes against this layer.
     *
     * @param newClasses the classes to add
     * @pre None of the entries in newClasses is null
     * @post <code>newClasses</code> can be retrieved out of this layer.
     */
    public void addServiceClasses(Class[] newClasses) {
        Verify.argumentNotNull(newClasses, "newClasses");
        for (int i = 0; i < newClasses.length; i++) {
            registerService(newClasses[i]);
        }
    }

    /**
     * Remove all service classes, not including the Context instance, from this layer.
     * @post no service classes exist in this layer.
     */
    public void removeServiceClasses() {
        // Unregisters by component key every adapter whose implementation is not a Context, so the
        // context registered at construction survives, and setServiceClasses relies on that.
        Collection ca = pico.getComponentAdapters();
        // Copy the component adapters to a temporary array to make sure that the
        // iterator does not become out of synch while the pico container is being
        // modified.
        ComponentAdapter[] componentAdapters = (ComponentAdapter[]) ca.toArray(new ComponentAdapter[ca.size()]);
        for (int i = 0; i < componentAdapters.length; i++) {
            ComponentAdapter componentAdapter = componentAdapters[i];
            if (!Context.class.isAssignableFrom(componentAdapter.getComponentImplementation())) {
                pico.unregisterComponent(componentAdapter.getComponentKey());
            }
        }
    }

    /**
     * Remove the service classes in <code>oldClasses</code> from this layer iff
     * the classes in <code>oldClasses</code> actually exist.
     *
     * @param oldClasses the classes to remove
     * @pre None of the entries in <code>oldClasses</code>
     * is <code>null</code>
     */
    public void removeServiceClasses(Class[] oldClasses) {
        Verify.argumentNotNull(oldClasses, "oldClasses");
        for (int i = 0; i < oldClasses.length; i++) {
            unregisterService(oldClasses[i]);
        }
    }


    /**
     * Swaps the implementation registered for serviceType in this layer's container only.
     */
    public void replaceServiceClass(Class serviceType, Class newClass) {
        Verify.argumentNotNull(serviceType, "serviceType");
        Verify.argumentNotNull(newClass, "newClass");
        pico.replaceComponentImplementation(serviceType, newClass);
    }

    public void replaceServiceClassWithInstance(Class serviceType, Object serviceInstance) {
        Verify.argumentNotNull(serviceType, "serviceType");
        Verify.argumentNotNull(serviceInstance, "serviceInstance");
        pico.replaceComponentInstance(serviceType, serviceInstance);
    }

    /**
     * Puts a placeholder proxy under each type; it throws on any call other than hashCode, equals
     * and toString, and the lifecycle passes skip it because it implements
     * IgnorableManagedLifeCycle.
     */
    public void replaceServiceClassesWithProxies(Class[] serviceTypes) {
        Verify.argumentNotNull(serviceTypes, "serviceTypes");
        for (int i = 0; i < serviceTypes.length; i++) {
            Class serviceType = serviceTypes[i];
            Object proxyService = createProxyService(serviceType);
            replaceServiceClassWithInstance(serviceType, proxyService);
        }
    }

    /**
     * Set the list of service classes available to this layer.
     * This method is implemented using <code>removeServiceClasses</code>
     * and <code>addServiceClasses</code>, which may be more
     * appropriate to use.
     *
     * @param newClasses the list of service classes to set
     * @post <code>getServices(newClasses[i].class)</code> != null
     * @post for all of the Context services, <code>getServices(...)</code> ==
     * the originally specified context
     */
    public void setServiceClasses(Class[] newClasses) {
        // Order matters: clearing first means classes in newClasses that were already registered
        // are re-added rather than rejected as duplicates.
        removeServiceClasses();
        addServiceClasses(newClasses);
    }

    /**
     * Instantiates bottom-up, sublayer first; the returned list is discarded because the call is
     * made only to make the container create every registered component.
     */
    public void instantiateRegisteredServices() {
        if (subLayer != null) {
            subLayer.instantiateRegisteredServices();
        }

        pico.getComponentInstances();
    }

    public void start() {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Starting " + this);
            }
            if (subLayer != null) {
                // Starting the sublayer first lets this layer's services rely on lower layers
                // being running.
                subLayer.start();
            }

            // start the services
            long layerStartTime = System.currentTimeMillis();
            // getServices rejects an empty result, so a layer is expected to hold at least one
            // ManagedLifeCycle instance, and it lists only instances that already exist.
            List managedLifeCycles = getServices(ManagedLifeCycle.class);
            for (int i = 0; i < managedLifeCycles.size(); i++) {
                ManagedLifeCycle managedLifeCycle = (ManagedLifeCycle) managedLifeCycles.get(i);
                if (!IgnorableManagedLifeCycle.class.isInstance(managedLifeCycle)) {
                    long startTime = System.currentTimeMillis();
                    managedLifeCycle.start();
                    if (logger.isDebugEnabled()) {
                        logger.debug(managedLifeCycle.getClass().getName() + " started in " + (System.currentTimeMillis() - startTime) + " milliseconds.");
                    }
                }
            }
            logger.info(getClass().getName() + " layer started [" + (System.currentTimeMillis() - layerStartTime) + " milliseconds]");
            if (logger.isDebugEnabled()) {
                logger.debug("Started " + this);
            }
        } catch (RuntimeException e) {
            // On any failure the whole chain is stopped; stop touches only services that report
            // started or pre-stopped, so the ones not yet reached are left alone. Errors from that
            // cleanup are only logged, so the caller sees the original failure.
            try {
                stop();
            } catch (Throwable t) {
                logger.error("Secondary exception occured while cleaning up after a primary exception (" + e + ") during start. Logging the secondary below; will then throw the primary.", t);
            }
            throw e;
        } catch (Error e) {
            try {
                stop();
            } catch (Throwable t) {
                logger.error("Secondary exception occured while cleaning up after a primary error (" + e + ") during start. Logging the secondary below; will then throw the primary.", t);
            }
            throw e;
        }
    }


    /**
     * Pre-stops started services in reverse start order, then the sublayer, and keeps going past
     * failures; the failures are collected and thrown as one ShutdownException once every step has
     * run.
     */
    protected void preStop() {

        if (logger.isDebugEnabled()) {
            logger.debug("PreStopping " + this);
        }

        List exceptions = new ArrayList();

        // preStop all managed life cycles in reverse order
        List managedLifeCycles = getServices(ManagedLifeCycle.class);
        for (int i = managedLifeCycles.size() - 1; i >= 0; i--) {
            ManagedLifeCycle managedLifeCycle = (ManagedLifeCycle) managedLifeCycles.get(i);
            if (!IgnorableManagedLifeCycle.class.isInstance(managedLifeCycle)) {
                try {
                    if ( managedLifeCycle.isStarted() ) {
                        managedLifeCycle.preStop();
                    }
                } catch (Throwable t) {
                    exceptions.add(t);
                }
            }
        }

        // preStop sublayers
        if (subLayer != null) {
            try {
                subLayer.preStop();
            } catch (Throwable t) {
                exceptions.add(t);
            }
        }

        if (!exceptions.isEmpty()) {
            throw new ShutdownException("Failed to preStop " + this, exceptions);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("PreStopped " + this);
        }

    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.layer.Layer#stop()
     */
    public void stop() {

        if (logger.isDebugEnabled()) {
            logger.debug("Stopping " + this);
        }

        List exceptions = new ArrayList();

        // Runs preStop unless this layer is flagged as already pre-stopped, and merges its
        // individual causes into this stop's error list instead of aborting.
        if ( !isPreStoppped ) {
            try {
                preStop();
            } catch (ShutdownException e) {
                exceptions.addAll(Arrays.asList(e.getCauses()));
            }
        }
        // stop all managed life cycles in reverse order
        List managedLifeCycles = getServices(ManagedLifeCycle.class);
        for (int i = managedLifeCycles.size() - 1; i >= 0; i--) {
            ManagedLifeCycle managedLifeCycle = (ManagedLifeCycle) managedLifeCycles.get(i);
            if (!IgnorableManagedLifeCycle.class.isInstance(managedLifeCycle)) {
                try {
                    // stop life cycles that are either started or pre-stopped
                    if (managedLifeCycle.isStarted() || managedLifeCycle.isPreStopped()) {
                        managedLifeCycle.stop();
                    }
                } catch (Throwable t) {
                    exceptions.add(t);
                }
            }
        }

        // stop sublayers
        if (subLayer != null) {
            try {
                subLayer.stop();
            } catch (Throwable t) {
                exceptions.add(t);
            }
        }

        if (!exceptions.isEmpty()) {
            throw new ShutdownException("Failed to stop " + this, exceptions);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Stopped " + this);
        }
    }

    /**
     * Unlike stop, dispose calls dispose on every non-ignorable service whatever its state.
     */
    public void dispose() {

        if (logger.isDebugEnabled()) {
            logger.debug("Disposing " + this);
        }

        List exceptions = new ArrayList();

        // dispose all managed life cycles in reverse order
        List managedLifeCycles = getServices(ManagedLifeCycle.class);
        for (int i = managedLifeCycles.size() - 1; i >= 0; i--) {
            ManagedLifeCycle managedLifeCycle = (ManagedLifeCycle) managedLifeCycles.get(i);
            if (!IgnorableManagedLifeCycle.class.isInstance(managedLifeCycle)) {
                try {
                    managedLifeCycle.dispose();
                } catch (Throwable t) {
                    exceptions.add(t);
                }
            }
        }

        // dispose sublayers
        if (subLayer != null) {
            try {
                subLayer.dispose();
            } catch (Throwable t) {
                exceptions.add(t);
            }
        }

        // The references are cleared even when errors occurred; afterwards any lookup or
        // registration on this layer fails on the null container.
        subLayer = null;
        pico = null;

        if (!exceptions.isEmpty()) {
            throw new ShutdownException("Failed to dispose " + this, exceptions);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Disposed " + this);
        }
    }

    public Context getContext() {
        return (Context) getService(Context.class);
    }

    /**
     * Fails through Verify instead of returning null when no instance matches; containsService is
     * the non-failing check.
     */
    public Object getService(Class serviceClass) {
        Verify.argumentNotNull(serviceClass, "serviceClass");
        Object service = pico.getComponentInstanceOfType(serviceClass);
        Verify.argument(service != null, "Cannot find service " + serviceClass + " in " + this);
        return service;
    }

    /**
     * Checks only for a registered adapter, so it can be true before an instance exists, while
     * containsService asks the container for an instance.
     */
    public boolean isRegisteredService(Class serviceType) {
        return pico.getComponentAdapterOfType(serviceType) != null;
    }

    public boolean containsService(Class serviceClass) {
        return pico.getComponentInstanceOfType(serviceClass) != null;
    }

    /**
     * Fails through Verify when the list is empty, so callers never get an empty list back.
     */
    public List getServices(Class serviceClass) {
        Verify.argumentNotNull(serviceClass, "serviceClass");
        List services = pico.getExistingComponentInstancesOfType(serviceClass);
        Verify.argument(!services.isEmpty(), "Cannot find service " + serviceClass + " in " + this);
        return services;
    }

    public Layer getLayer(Class layerClass) {
        Verify.argumentNotNull(layerClass, "layerClass");
        Layer layer = findLayer(layerClass);
        Verify.argument(layer != null, "Cannot find layer " + layerClass + " from " + this);
        return layer;
    }

    public boolean containsLayer(Class layerClass) {
        Verify.argumentNotNull(layerClass, "layerClass");
        return findLayer(layerClass) != null;
    }

    public Layer getSubLayer() {
        return subLayer;
    }

    /**
     * Matches the first layer from the top whose runtime class is assignable to layerClass; for
     * example, Layer.class always matches this, and a class matching no layer in the chain yields
     * null.
     */
    private Layer findLayer(Class layerClass) {
        Layer layer = null;
        if (layerClass.isAssignableFrom(getClass())) {
            layer = this;
        } else if (subLayer != null) {
            layer = subLayer.findLayer(layerClass);
        }
        return layer;
    }

    private static Object createProxyService(Class serviceInterface) {
        // The proxy implements IgnorableManagedLifeCycle as well as the service interface, which
        // is what lets the start, preStop, stop and dispose loops pass over it.
        return Proxy.newProxyInstance(
            serviceInterface.getClassLoader(),
            new Class[] { IgnorableManagedLifeCycle.class, serviceInterface },
            new ProxyServiceInvocationHandler()
        );
    }

    /**
     * Gives proxies identity semantics through their handler, and each proxy gets its own handler,
     * so a proxy equals only itself.
     */
    private static class ProxyServiceInvocationHandler implements InvocationHandler {

        private static final Method HASH_CODE_METHOD;
        private static final Method EQUALS_METHOD;
        private static final Method TO_STRING_METHOD;

        static {
            try {
                // A null parameter-type array means no parameters, selecting the no-argument
                // hashCode and toString.
                HASH_CODE_METHOD = Object.class.getMethod("hashCode", null);
                EQUALS_METHOD = Object.class.getMethod("equals", new Class[] { Object.class });
                TO_STRING_METHOD = Object.class.getMethod("toString", null);
            } catch (NoSuchMethodException e) {
                throw new ExceptionInInitializerError("Could not find hashCode, equals, or toString using reflection");
            }
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Compares Method objects, so only Object's own hashCode, equals and toString are
            // handled here; equals is true only when the argument is a proxy whose handler is the
            // same handler object.
            if (method.equals(HASH_CODE_METHOD)) {
                return new Integer(Proxy.getInvocationHandler(proxy).hashCode());
            } else if (method.equals(EQUALS_METHOD)) {
                try {
                    return Boolean.valueOf(args[0] != null && Proxy.isProxyClass(args[0].getClass())
                            && Proxy.getInvocationHandler(proxy).equals(Proxy.getInvocationHandler(args[0])));
                } catch (Exception e) {
                    throw e;
                }
            } else if (method.equals(TO_STRING_METHOD)) {
                return Proxy.getInvocationHandler(proxy).toString();
            }

            // Every other call, including any call to a service-interface method, ends here.
            throw new UnsupportedOperationException("Proxy service's method cannot be called: " + method);
        }

    }

}
