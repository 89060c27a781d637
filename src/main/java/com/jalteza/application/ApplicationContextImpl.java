/*
 * Implements ApplicationContext by looking up collaborators through ContextImpl. Services such as
 * the unit-of-work manager and the command library come from getService, and the entity, domain
 * and persistence contexts come from getContext. The manager, command library and entity utilities
 * are fetched lazily and cached in fields. doStop clears the latter two and doDispose clears all
 * three, so they are looked up again when next used. Unit-of-work calls delegate to the manager's
 * current unit, and the constraint switches forward to the persistence context, logging failures
 * instead of throwing.
 */
package com.jalteza.application;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.DomainContext;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityContextImpl;
import com.jalteza.domain.entity.EntityUtils;
import com.jalteza.domain.persistence.PersistenceContext;
import com.jalteza.infrastructure.context.ContextImpl;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.infrastructure.work.UnitOfWork;
import com.jalteza.infrastructure.work.UnitOfWorkException;
import com.jalteza.infrastructure.work.UnitOfWorkManager;

import java.util.Collection;

import org.apache.log4j.Logger;

public class ApplicationContextImpl extends ContextImpl implements ApplicationContext {

  private static final Logger logger = Logger.getLogger(ApplicationContextImpl.applicationContextImplClass == null
      ? ApplicationContextImpl.applicationContextImplClass = classForName("com.jalteza.application.ApplicationContextImpl")
      : ApplicationContextImpl.applicationContextImplClass);

  /**
   * Filled on the first getEntityUtils call and cleared on both stop and dispose.
   */
  private EntityUtils entityUtils;
  private CommandLibrary commandLibrary;
  /**
   * Filled on the first getUnitOfWorkManager call and cleared only on dispose, so it survives a
   * stop.
   */
  private UnitOfWorkManager unitOfWorkManager;
  static Class applicationContextImplClass;
  static Class unitOfWorkManagerClass;
  static Class applicationContextClass;
  static Class entityContextImplClass;
  static Class entityContextClass;
  static Class domainContextClass;
  static Class commandLibraryClass;
  static Class persistenceContextClass;

  public ApplicationContextImpl(Layer owningLayer) {
    super(owningLayer);
  }

  /**
   * Drops the cached collaborators before the superclass tears down, so none is held after
   * disposal.
   */
  protected void doDispose() {
    this.entityUtils = null;
    this.commandLibrary = null;
    this.unitOfWorkManager = null;
    super.doDispose();
  }

  public UnitOfWorkManager getUnitOfWorkManager() {
    // If getService yields null, the field stays null and the lookup is retried on the next call.
    if (this.unitOfWorkManager == null) {
      this.unitOfWorkManager = (UnitOfWorkManager) this.getService(unitOfWorkManagerClass == null
          ? unitOfWorkManagerClass = classForName("com.jalteza.infrastructure.work.UnitOfWorkManager")
          : unitOfWorkManagerClass);
    }
    return this.unitOfWorkManager;
  }

  public UnitOfWork getCurrentUnitOfWork() {
    // If no manager service is found, this throws NullPointerException.
    return this.getUnitOfWorkManager().currentUnitOfWork();
  }

  public void beginUnitOfWork() throws UnitOfWorkException {
    // The new unit is begun at once but not stored here. commit and abort reach it later only
    // through the manager's current unit.
    UnitOfWork uow = this.getUnitOfWorkManager().create();
    uow.begin();
  }

  public void commitUnitOfWork() throws UnitOfWorkException {
    this.getCurrentUnitOfWork().commit();
  }

  public void abortUnitOfWork() throws UnitOfWorkException {
    this.getCurrentUnitOfWork().abort();
  }

  public boolean isCurrentUnitOfWorkActive() {
    // Unlike the other unit-of-work methods, this one tolerates a missing manager and reports
    // false.
    if (this.getUnitOfWorkManager() == null) {
      return false;
    }
    return this.getUnitOfWorkManager().isCurrentUnitOfWorkActive();
  }

  /**
   * The key is the ApplicationContext interface, not this implementation class.
   */
  public Class getRegistrationKey() {
    return applicationContextClass == null
      ? applicationContextClass = classForName("com.jalteza.application.ApplicationContext")
      : applicationContextClass;
  }

  @Override
  protected void doStop() {
    // Clears the command library and entity utilities so that they are fetched afresh after a
    // restart. The unit-of-work manager is kept.
    commandLibrary = null;
    entityUtils = null;
    super.doStop();
  }

  public Collection getFactories() {
    // Looks up the context by its implementation class and casts to it, so this works only when
    // that exact class is what getContext returns.
    return ((EntityContextImpl) this.getContext(entityContextImplClass == null
        ? entityContextImplClass = classForName("com.jalteza.domain.entity.EntityContextImpl")
        : entityContextImplClass)).getFactories();
  }

  public EntityContext getEntityContext() {
    return (EntityContext) this.getContext(entityContextClass == null
        ? entityContextClass = classForName("com.jalteza.domain.entity.EntityContext")
        : entityContextClass);
  }

  public DomainContext getDomainContext() {
    return (DomainContext) this.getContext(domainContextClass == null
        ? domainContextClass = classForName("com.jalteza.domain.DomainContext")
        : domainContextClass);
  }

  public EntityUtils getEntityUtils() {
    // Obtained once from the domain context and then cached.
    if (entityUtils == null)
      entityUtils = getDomainContext().getEntityUtils();
    return entityUtils;
  }

  public CommandLibrary getCommandLibrary() {
    if (commandLibrary == null) {
      commandLibrary = (CommandLibrary) this.getService(commandLibraryClass == null
          ? commandLibraryClass = classForName("com.jalteza.application.command.CommandLibrary")
          : commandLibraryClass);
    }
    return commandLibrary;
  }

  public void disableConstraintVerification() {
    // Any exception is logged and swallowed, including a missing persistence context
    // (NullPointerException) or one of another type (ClassCastException). Callers therefore get no
    // signal that the setting did not change.
    try {
      ((PersistenceContext) this.getContext(persistenceContextClass == null
          ? persistenceContextClass = classForName("com.jalteza.domain.persistence.PersistenceContext")
          : persistenceContextClass)).disableConstraintVerification();
    } catch (Exception e) {
      logger.error("Failed attempt to disable contraint verification", e);
    }
  }

  public void enableConstraintVerification() {
    try {
      ((PersistenceContext) this.getContext(persistenceContextClass == null
          ? persistenceContextClass = classForName("com.jalteza.domain.persistence.PersistenceContext")
          : persistenceContextClass)).enableConstraintVerification();
    } catch (Exception e) {
      logger.error("Failed attempt to enable contraint verification", e);
    }

  }

  /**
   * Same lookup helper as in the layer class: a missing class surfaces as NoClassDefFoundError
   * with the original cause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
