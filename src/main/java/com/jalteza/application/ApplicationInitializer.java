/*
 * Service that, on start, makes sure a local machine record exists. It runs the command library's
 * existence check and creates the record only when the check returns false. The library is read
 * through the application context given at construction, so the context must be able to supply it
 * by start time.
 */
package com.jalteza.application;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;

public class ApplicationInitializer extends ManagedLifeCycleImpl{

  private ApplicationContext context;
  static Class applicationInitializerClass;


  public ApplicationInitializer(ApplicationContext context){
    this.context = context;
  }

  public Class getRegistrationKey() {
    return applicationInitializerClass == null
      ? applicationInitializerClass = classForName("com.jalteza.application.ApplicationInitializer")
      : applicationInitializerClass;
  }

  protected void doStart() {
    super.doStart();
    try {
      CommandLibrary commands = context.getCommandLibrary();
      // The command result is unboxed from Boolean, so a null result would throw
      // NullPointerException here.
      boolean exists = (Boolean) commands.getExistsLocalMachineCommand().execute();
      if(!exists) commands.getCreateLocalMachineCommand().execute();
    } catch (ApplicationException ex) {
      // A checked command failure is rethrown as the unchecked SystemFailureException, so it
      // propagates out of doStart.
      throw new SystemFailureException("Unable to create local machine.r", ex);
    }
  }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
