/*
 * Implements UIContext on top of ContextImpl. It registers under the UIContext interface. It finds
 * the application context by passing the ApplicationContext class to ContextImpl.getContext and
 * casting the result. Both classes are resolved by name on first use and then cached in static
 * fields.
 */
package com.jalteza.ui;

import com.jalteza.application.ApplicationContext;
import com.jalteza.infrastructure.context.ContextImpl;
import com.jalteza.infrastructure.layer.Layer;

public class UIContextImpl
    extends ContextImpl
    implements UIContext
{
  static Class uiContextClass;
  static Class applicationContextClass;

  public UIContextImpl(Layer owningLayer)
  {
    super(owningLayer);
  }

  public Class getRegistrationKey()
  {
    return uiContextClass == null ?
        (uiContextClass = loadClass("com.jalteza.ui.UIContext")) :
        uiContextClass;
  }

  public ApplicationContext getApplicationContext()
  {
    // The cast throws ClassCastException if the lookup returns an object of another type.
    return (ApplicationContext) getContext(applicationContextClass == null ?
        (applicationContextClass = loadClass(
        "com.jalteza.application.ApplicationContext")) :
        applicationContextClass);
  }

  /**
   * An unknown name raises NoClassDefFoundError with the ClassNotFoundException as its cause.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      NoClassDefFoundError error = new NoClassDefFoundError();
      error.initCause(e);
      throw error;
    }
  }
}
