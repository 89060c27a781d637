/*
 * Defines the UI client layer, a LayerImpl whose default sublayers and services are listed as
 * Class objects resolved by fully qualified name, and whose context is a UIContextImpl. The
 * no-argument constructor uses the default sublayer list. The other constructor lets a caller
 * replace the sublayers but always pairs them with the default service list. Each class is loaded
 * through loadClass on first request and cached in a static field, so later calls reuse it. A
 * class that cannot be found surfaces as NoClassDefFoundError at the point the list is built.
 */
package com.jalteza.ui;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.infrastructure.layer.LayerImpl;

public class UIClientLayerImpl
    extends LayerImpl
    implements UILayer
{
  /**
   * Static caches for the resolved classes, null until the first call that needs them; access is
   * unsynchronized, so two threads racing on the first call may both call loadClass and both store
   * a result.
   */
  static Class applicationClientLayerImplClass;
  static Class domainClientLayerImplClass;
  static Class entityClientLayerImplClass;
  static Class dtoClientLayerImplClass;
  static Class persistenceBDBClientLayerImplClass;
  static Class infrastructureClientLayerImplClass;

  static Class imageCachePathImplClass;
  static Class windowsImageCacheClass;
  static Class aiEventHandlerClass;
  static Class uiEventConsumerClass;
  static Class uiCommandEventConsumerClass;
  static Class uriActionFactoryImplClass;
  static Class win32ImplClass;
  static Class ramDefragmenterImplClass;
  static Class handleURIRegistrationServiceImplClass;
  static Class versionGraphServiceImplClass;

  public UIClientLayerImpl()
  {
    this(getDefaultSublayerClasses());
  }

  /**
   * The given array goes straight to LayerImpl unchanged, while the services are always the
   * defaults from getDefaultServiceClasses.
   */
  public UIClientLayerImpl(Class[] sublayerClasses)
  {
    super(sublayerClasses, getDefaultServiceClasses());
  }

  /**
   * Each element is read from its cache field, or loaded and stored there when the field is still
   * null. A new array is built on every call, so a caller may modify the returned array without
   * affecting later calls.
   */
  public static Class[] getDefaultSublayerClasses()
  {
    Class[] result = new Class[]
        {
            (applicationClientLayerImplClass == null) ?
            (applicationClientLayerImplClass =
             loadClass("com.jalteza.application.ApplicationClientLayerImpl"))
            : applicationClientLayerImplClass
            ,
            (domainClientLayerImplClass == null) ?
            (domainClientLayerImplClass =
             loadClass("com.jalteza.domain.DomainClientLayerImpl"))
            : domainClientLayerImplClass
            ,
            (entityClientLayerImplClass == null) ?
            (entityClientLayerImplClass =
             loadClass("com.jalteza.domain.entity.EntityClientLayerImpl"))
            : entityClientLayerImplClass
            ,
            (dtoClientLayerImplClass == null) ?
            (dtoClientLayerImplClass =
             loadClass("com.jalteza.domain.dto.DTOClientLayerImpl"))
            : dtoClientLayerImplClass
            ,
            (persistenceBDBClientLayerImplClass == null) ?
            (persistenceBDBClientLayerImplClass =
             loadClass("com.jalteza.domain.persistence.berkeley.PersistenceBDBClientLayerImpl"))
            : persistenceBDBClientLayerImplClass
            ,
            (infrastructureClientLayerImplClass == null) ?
            (infrastructureClientLayerImplClass =
             loadClass("com.jalteza.infrastructure.InfrastructureClientLayerImpl"))
            : infrastructureClientLayerImplClass
        };
    return result;
  }

  /**
   * Resolved like the sublayer list: cached field if set, otherwise loadClass, with a fresh array
   * per call.
   */
  public static Class[] getDefaultServiceClasses()
  {
    Class[] result = new Class[]
        {
            (imageCachePathImplClass == null) ?
            (imageCachePathImplClass =
             loadClass("com.jalteza.infrastructure.ui.util.ImageCachePathImpl"))
            : imageCachePathImplClass
            ,
            (windowsImageCacheClass == null) ?
            (windowsImageCacheClass =
             loadClass("com.jalteza.infrastructure.ui.util.WindowsImageCache"))
            : windowsImageCacheClass
            ,
            (aiEventHandlerClass == null) ?
            (aiEventHandlerClass =
             loadClass("com.jalteza.ui.integration.AIEventHandler"))
            : aiEventHandlerClass
            ,
            (uiEventConsumerClass == null) ?
            (uiEventConsumerClass =
             loadClass("com.jalteza.ui.UIEventConsumer"))
            : uiEventConsumerClass
            ,
            (uiCommandEventConsumerClass == null) ?
            (uiCommandEventConsumerClass =
             loadClass("com.jalteza.ui.UICommandEventConsumer"))
            : uiCommandEventConsumerClass
            ,
            (uriActionFactoryImplClass == null) ?
            (uriActionFactoryImplClass =
             loadClass("com.jalteza.ui.action.uri.URIActionFactoryImpl"))
            : uriActionFactoryImplClass
            ,
            (win32ImplClass == null) ?
            (win32ImplClass =
             loadClass("com.jalteza.infrastructure.os.windows.Win32Impl"))
            : win32ImplClass
            ,
            (ramDefragmenterImplClass == null) ?
            (ramDefragmenterImplClass =
             loadClass("com.jalteza.ui.RamDefragmenterImpl"))
            : ramDefragmenterImplClass
            ,
            (handleURIRegistrationServiceImplClass == null) ?
            (handleURIRegistrationServiceImplClass =
             loadClass("com.jalteza.ui.HandleURIRegistrationServiceImpl"))
            : handleURIRegistrationServiceImplClass
            ,
            (versionGraphServiceImplClass == null) ?
            (versionGraphServiceImplClass =
             loadClass("com.jalteza.ui.widget.versiongraph.VersionGraphServiceImpl"))
            : versionGraphServiceImplClass
        };
    return result;
  }

  /**
   * Overrides the context factory so that the context built for this layer is a UIContextImpl,
   * which is what exposes the UIContext view to callers.
   */
  protected Context createContext(Layer owningLayer)
  {
    return new UIContextImpl(owningLayer);
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the array
   * initializers and field expressions above can call it without try/catch.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // The no-argument constructor leaves the cause unset, which lets initCause attach the
      // original exception; that cause is the only place the missing class name appears.
      NoClassDefFoundError error = new NoClassDefFoundError();
      error.initCause(e);
      throw error;
    }
  }
}
