/*
 * Declares what application-level code can reach through its context: control of the current unit
 * of work (begin, commit, abort, check activity), the entity context, factories and helpers, the
 * command library, and switches for persistence constraint checks.
 */
package com.jalteza.application;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityUtils;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.UnitOfWork;
import com.jalteza.infrastructure.work.UnitOfWorkException;
import com.jalteza.infrastructure.work.UnitOfWorkManager;

import java.util.Collection;

public interface ApplicationContext extends Context {
  UnitOfWorkManager getUnitOfWorkManager();
  UnitOfWork getCurrentUnitOfWork();
  void beginUnitOfWork() throws UnitOfWorkException;
  void commitUnitOfWork() throws UnitOfWorkException;
  void abortUnitOfWork() throws UnitOfWorkException;
  boolean isCurrentUnitOfWorkActive();
  public Collection getFactories();
  public EntityContext getEntityContext();
  public EntityUtils getEntityUtils();

  public CommandLibrary getCommandLibrary();

  /**
   * Paired with enableConstraintVerification, which turns the checks back on.
   */
  public void disableConstraintVerification();
  public void enableConstraintVerification();

}
