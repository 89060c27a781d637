/*
 * Turns the wrapped file into an alternate in its document relationship by running the library's
 * make-alternate command. isEnabled checks the online state and then the command's own canExecute.
 * performAction asks the same library for a new executor each time it runs.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.exception.ActionException;
import com.jalteza.infrastructure.work.command.CommandExecutor;

import org.apache.log4j.Logger;

/**
 *Make the current file an alternate in the document relationship.  
 * @see FileAction
 */
public class MakeAlternateAction extends FileAction {


  private static final Logger logger = Logger.getLogger(MakeAlternateAction.class); 

  
  public MakeAlternateAction(CommandLibrary library, OsFileEntity osFileEntity) {
    super(Resources.getString("docrelationship.savealt"), library, osFileEntity);
    setDescription(Resources.getString("docrelationship.savealt.help"));

  }
  
  @Override
  public String getActionKey() {
    return "make.alternate"; //untranslatable 
  }
  
  @Override
  public boolean isEnabled() {
    try {
      // Online is checked first, so the make-alternate executor is only requested while online;
      // any result other than Boolean.TRUE disables the action, and an ApplicationException is
      // logged as a warning and also disables it.
      if (getLibrary().getIsOnlineCommand().execute() != Boolean.TRUE) {
        return false;
      }
      CommandExecutor executor = getLibrary().getMakeAlternateCommand(getOsFileEntity());
      return executor.canExecute();
    } catch (ApplicationException e) {
      logger.warn("MakeAlternateAction had a problem ", e);  //untranslatable
      return false;
    }
  }
  

  /**
   * Setup and execute a make alternate command 
   */
  @Override
  protected void performAction() throws ApplicationException {
    CommandExecutor executor = getLibrary().getMakeAlternateCommand(getOsFileEntity());
  
    try {
        executor.execute();
    } catch(IllegalStateException e) { 
      // An IllegalStateException from the executor is wrapped in an ActionException; other
      // exceptions leave the method as they are.
      throw new ActionException("exception while making file an alternate", e); //untranslatable
    }
  }

}
