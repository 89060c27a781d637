/*
 * Builds the client-side application layer. The no-argument constructor stacks the default
 * sublayers (domain, entity, DTO, Berkeley persistence, infrastructure) beneath it and hands four
 * default service classes to the LayerImpl superclass. createContext supplies an
 * ApplicationContextImpl as the layer's context. Class objects are resolved by name on first use
 * and cached in static fields, so later calls reuse the same references.
 */
package com.jalteza.application;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.infrastructure.layer.LayerImpl;

import org.apache.log4j.Logger;

public class ApplicationClientLayerImpl extends LayerImpl implements ApplicationLayer {
  private static final Logger logger = Logger.getLogger(ApplicationClientLayerImpl.applicationClientLayerImplClass == null
      ? ApplicationClientLayerImpl.applicationClientLayerImplClass = classForName("com.jalteza.application.ApplicationClientLayerImpl")
      : ApplicationClientLayerImpl.applicationClientLayerImplClass);

  /**
   * Cached Class references. Each is null until its lookup first runs and is then reused by every
   * later ternary check.
   */
  static Class applicationClientLayerImplClass;

  static Class domainClientLayerImplClass;

  static Class entityClientLayerImplClass;

  static Class dtoClientLayerImplClass;

  static Class persistenceBDBClientLayerImplClass;

  static Class infrastructureClientLayerImplClass;

  static Class applicationEventConsumerClass;

  static Class commandLibraryImplClass;

  static Class fileWatcherImplClass;

  static Class applicationInitializerClass;


  public ApplicationClientLayerImpl() {
    this(getDefaultSublayerClasses());
  }

  /**
   * Callers may substitute their own sublayer list, but the service classes are always the
   * defaults.
   */
  public ApplicationClientLayerImpl(Class[] sublayers) {
    super(sublayers, getDefaultServiceClasses());
  }

  /**
   * Each call returns a new array, so a caller can change it without touching the cached fields.
   * The order is domain, entity, DTO, persistence, infrastructure, and it is passed unchanged to
   * LayerImpl.
   */
  public static Class[] getDefaultSublayerClasses() {
    return new Class[] {
      domainClientLayerImplClass == null ? domainClientLayerImplClass = classForName("com.jalteza.domain.DomainClientLayerImpl") : domainClientLayerImplClass,
      entityClientLayerImplClass == null ? entityClientLayerImplClass = classForName("com.jalteza.domain.entity.EntityClientLayerImpl") : entityClientLayerImplClass,
      dtoClientLayerImplClass == null ? dtoClientLayerImplClass = classForName("com.jalteza.domain.dto.DTOClientLayerImpl") : dtoClientLayerImplClass,
      persistenceBDBClientLayerImplClass == null ? persistenceBDBClientLayerImplClass = classForName("com.jalteza.domain.persistence.berkeley.PersistenceBDBClientLayerImpl") : persistenceBDBClientLayerImplClass,
      infrastructureClientLayerImplClass == null ? infrastructureClientLayerImplClass = classForName("com.jalteza.infrastructure.InfrastructureClientLayerImpl") : infrastructureClientLayerImplClass
    };
  }

  /**
   * Also returns a fresh array. It holds the event consumer, command library, file watcher and
   * initializer classes in that order.
   */
  public static Class[] getDefaultServiceClasses() {
    return new Class[] {
      applicationEventConsumerClass == null ? applicationEventConsumerClass = classForName("com.jalteza.application.ApplicationEventConsumer") : applicationEventConsumerClass,
      commandLibraryImplClass == null ? commandLibraryImplClass = classForName("com.jalteza.application.command.CommandLibraryImpl") : commandLibraryImplClass,
      fileWatcherImplClass == null ? fileWatcherImplClass = classForName("com.jalteza.application.FileWatcherImpl") : fileWatcherImplClass,
      applicationInitializerClass == null ? applicationInitializerClass = classForName("com.jalteza.application.ApplicationInitializer") : applicationInitializerClass

    };
  }

  /**
   * Each context this layer creates is an ApplicationContextImpl bound to the given owning layer.
   */
  protected Context createContext(Layer owningLayer) {
    return new ApplicationContextImpl(owningLayer);
  }

  /**
   * A missing class becomes a NoClassDefFoundError whose cause is the original
   * ClassNotFoundException. A misspelled name therefore fails the static initializer or the
   * calling method with an unchecked error.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
