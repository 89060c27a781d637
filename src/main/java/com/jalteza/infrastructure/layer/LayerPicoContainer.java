package com.jalteza.infrastructure.layer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.picocontainer.ComponentAdapter;
import org.picocontainer.PicoContainer;
import org.picocontainer.defaults.DecoratingComponentAdapter;
import org.picocontainer.defaults.DefaultPicoContainer;
import org.picocontainer.defaults.InstanceComponentAdapter;

/**
 * The container behind each layer. Besides what DefaultPicoContainer does, it
 * replaces the registration of a service type and lists the instances of a
 * type that already exist without creating any, in the order they came to
 * exist (a service after the services it was built from).
 */
public class LayerPicoContainer extends DefaultPicoContainer {

    /** Adapters of this container whose instance exists, in creation order. */
    private final List existingAdapters = new ArrayList();

    public LayerPicoContainer() {
        super();
    }

    public LayerPicoContainer(PicoContainer parent) {
        super(parent);
    }

    public ComponentAdapter registerComponent(ComponentAdapter componentAdapter) {
        RecordingComponentAdapter recordingAdapter = new RecordingComponentAdapter(componentAdapter);
        super.registerComponent(recordingAdapter);
        if (componentAdapter instanceof InstanceComponentAdapter) {
            // a registered instance exists from the moment it is registered
            recordingAdapter.getComponentInstance(this);
        }
        return recordingAdapter;
    }

    public ComponentAdapter unregisterComponent(Object componentKey) {
        ComponentAdapter componentAdapter = super.unregisterComponent(componentKey);
        synchronized (existingAdapters) {
            existingAdapters.remove(componentAdapter);
        }
        return componentAdapter;
    }

    /**
     * Replaces the registrations of this container whose implementation is of
     * <code>componentType</code> with one of <code>componentImplementation</code>.
     */
    public ComponentAdapter replaceComponentImplementation(Class componentType, Class componentImplementation) {
        unregisterComponentsOfType(componentType);
        return registerComponentImplementation(componentImplementation);
    }

    /**
     * Replaces the registrations of this container whose implementation is of
     * <code>componentType</code> with <code>componentInstance</code>, registered
     * under <code>componentType</code>.
     */
    public ComponentAdapter replaceComponentInstance(Class componentType, Object componentInstance) {
        unregisterComponentsOfType(componentType);
        return registerComponentInstance(componentType, componentInstance);
    }

    /**
     * Returns the instances of <code>componentType</code> registered in this
     * container that already exist, in the order they were created. Creates none.
     */
    public List getExistingComponentInstancesOfType(Class componentType) {
        List instances = new ArrayList();
        synchronized (existingAdapters) {
            for (Iterator i = existingAdapters.iterator(); i.hasNext();) {
                Object instance = ((RecordingComponentAdapter) i.next()).instance;
                if (componentType.isInstance(instance)) {
                    instances.add(instance);
                }
            }
        }
        return instances;
    }

    private void unregisterComponentsOfType(Class componentType) {
        List componentAdapters = getComponentAdaptersOfType(componentType);
        for (int i = 0; i < componentAdapters.size(); i++) {
            unregisterComponent(((ComponentAdapter) componentAdapters.get(i)).getComponentKey());
        }
    }

    /**
     * Notes the instance of its delegate the first time it is handed out.
     */
    private class RecordingComponentAdapter extends DecoratingComponentAdapter {

        private Object instance;

        RecordingComponentAdapter(ComponentAdapter delegate) {
            super(delegate);
        }

        public Object getComponentInstance(PicoContainer container) {
            Object componentInstance = super.getComponentInstance(container);
            synchronized (existingAdapters) {
                if (instance == null && componentInstance != null) {
                    instance = componentInstance;
                    existingAdapters.add(this);
                }
            }
            return componentInstance;
        }
    }
}
