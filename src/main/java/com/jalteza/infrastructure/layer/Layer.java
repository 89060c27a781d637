/*
 * A container of services bound to a Context. Services are registered by class or as ready
 * instances, and can be added, removed, replaced or swapped for proxies in bulk. There are
 * operations to instantiate the registered services, start, stop and dispose. Services are looked
 * up by class. Other layers are also reached by class, and the layer exposes one sublayer.
 */
package com.jalteza.infrastructure.layer;

import com.jalteza.infrastructure.context.Context;

import java.util.List;

public interface Layer {


   public void registerContextInstance(final Context context);


   public void registerService(Class classObject);


   void registerServiceInstance(Object instance);


   void unregisterService(Class classObject);


   public void addServiceClasses(Class[] classObjectsArray);


   public void removeServiceClasses();


   public void removeServiceClasses(Class[] classObjectsArray);


   public void replaceServiceClass(Class oldClassObject, Class newClassObject);


   public void replaceServiceClassWithInstance(Class oldClassObject, Object newInstance);


   public void replaceServiceClassesWithProxies(Class[] proxyClassObjectsArray);


   public void setServiceClasses(Class[] classObjectsArray);


   public void instantiateRegisteredServices();


   public void start();


   public void stop();


   public void dispose();


   public Context getContext();


   public Object getService(Class classObject);


   public boolean isRegisteredService(Class classObject);


   public boolean containsService(Class classObject);

   /**
    * Returns a raw List, so the element type is not fixed by the signature.
    */
   public List getServices(Class clazz);


   public Layer getLayer(Class layerClass);


   public boolean containsLayer(Class layerClass);


   public Layer getSubLayer();

}
