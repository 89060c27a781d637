package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.exception.ActionException;
import com.jalteza.infrastructure.work.command.CommandExecutor;

import org.apache.log4j.Logger;

/**
 *Make the current file the master in the document relationship.  
 * @see FileAction
 */
public class MakeMasterAction extends FileAction {


  private static final Logger logger = Logger.getLogger(MakeMasterAction.class);  
  

  public MakeMasterAction(CommandLibrary library, OsFileEntity osFileEntity) {
    super(Resources.getString("docrelationship.savemaster"), library, osFileEntity); 
    setDescription(Resources.getString("docrelationship.savemaster.help")); 
  }
  
  @Override
  public String getActionKey() {
    return "make.master"; //untranslatable 
  }
  
  /**
   * Enabled when the make master command can run and the file is not open
   */
  @Override
  public boolean isEnabled() {
    // With no file the action is always disabled.
    if (getOsFileEntity() != null) {
       
      CommandExecutor executor = getLibrary().getMakeMasterCommand(getOsFileEntity());
      // The open-file check runs only when the make master command can execute.
      if (executor.canExecute()) {
        
        try {
          /*
           *  Not allowed while the file is open; no error is reported.
           */
          return !getLibrary().getIsFileOpenCommand(getOsFileEntity()).execute().equals(Boolean.TRUE); 
        } catch (ApplicationException e) {
          logger.warn("Error checking to see if File is open ", e); //untranslatable
          return false;
        }
      }
    }
    return false;
  }
  

  /**
   * Setup and execute a make master command 
   */
  @Override
  protected void performAction() throws ApplicationException {
    CommandExecutor executor = getLibrary().getMakeMasterCommand(getOsFileEntity());
  
    try {
        executor.execute();
    } catch(IllegalStateException e) { 
      throw new ActionException("exception while making file the master", e); //untranslatable
    }
  }

}
