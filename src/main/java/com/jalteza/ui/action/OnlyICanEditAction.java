/*
 * Lets the user take exclusive edit control of a document, reached either through a file or
 * directly through a document. The action and each query pick the file-based command from the
 * library when a file is set, and otherwise the document-based one. performAction registers this
 * object as a command listener before running the command, and failures go to handleCommandAbort,
 * which shows a warning dialog chosen by exception type. isSelected and isViewable report the
 * toggle state from the can-only-I-edit and can-everyone-edit queries.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.EditKeyChangeFailedException;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.command.OnlyICanEditCommand;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.integration.ui.Selectable;
import com.jalteza.infrastructure.ui.Viewable;
import com.jalteza.infrastructure.work.command.Command;
import com.jalteza.infrastructure.work.command.CommandExecutor;
import com.jalteza.ui.Main;
import com.jalteza.ui.UICommandEventConsumer;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;

/**
 * @see FileAction
 */
public class OnlyICanEditAction extends FileAction implements Selectable, Viewable {

  private static final Logger logger = Logger.getLogger(OnlyICanEditAction.class);
  
  private DocumentEntity document;
  
  private UICommandEventConsumer uiCommandEventConsumer;
  
  /**
   * @param library
   * @param destination the file whose document is taken, may be null
   */
  public OnlyICanEditAction(CommandLibrary library, 
      OsFileEntity destination, 
      UICommandEventConsumer uiCommandEventConsumer) {
    
    //no name is set as this will come from the getName method
    super("", library, destination);
    // The destination may be null; then document stays null as well.
    Verify.argument(library != null, "Command library cannot be null."); 
    
      // The file's document is kept, but later methods still prefer the file whenever
      // getOsFileEntity is not null.
      if (destination != null) {
        this.document = destination.getDocument();
      }
      
      this.uiCommandEventConsumer = uiCommandEventConsumer;
  }
  
  /**
   * This will be used instead of {@link #OnlyICanEditAction(CommandLibrary, OsFileEntity, UICommandEventConsumer)} from an
   * action on documents
   * 
   */
  public OnlyICanEditAction(CommandLibrary library, DocumentEntity document, UICommandEventConsumer uiCommandEventConsumer) {
    
    //no name is set as this will come from the getName method
    super("", library, null);
    // Null is passed as the file, so the document is the only target here and must be given.
    Verify.argument(library != null, "Command library cannot be null."); 
    Verify.argument(document != null, "document cannot be null."); 
    
      this.document = document;      
      this.uiCommandEventConsumer = uiCommandEventConsumer;
  }

  @Override
  public String getActionKey() {
    return "only.I.can.edit"; //untranslatable
  }

  @Override
  protected void performAction() throws ApplicationException {
    
    CommandExecutor executor;
    
    if (getOsFileEntity() != null) {
      executor = getLibrary().getOnlyICanEditCommand(getOsFileEntity());
    } else {
      executor = getLibrary().getOnlyICanEditCommand(document);
    }
    
          
    try {
      // The listener is added before execute, so this action is registered for the command before
      // it runs; if execute throws an ApplicationException, the abort handler is called directly
      // with the same command.
      uiCommandEventConsumer.addCommandListener(this, executor.getCommand());
      executor.execute();
    } catch(ApplicationException e) {
      handleCommandAbort(executor.getCommand(), e);
    } 
    
  }

  public void handleCommandAbort(Command command, Throwable throwable) {
    
    // Only OnlyICanEditCommand aborts are accepted. An EditKeyChangeFailedException gets the
    // take-control error text and any other ApplicationException the general one, both as a
    // warning dialog on the main shell.
    Verify.argument(command instanceof OnlyICanEditCommand); 

    logger.error("Could not take edit key:",throwable); //untranslatable
    if (throwable instanceof EditKeyChangeFailedException) {
      displayMessageBox(Main.getShell(), SWT.ICON_WARNING | SWT.OK,
          Resources.getString("edit.take.control.error.title"),
          Resources.getString("edit.take.control.error"));
    } else {
      Verify.argument(throwable instanceof ApplicationException);
      displayMessageBox(Main.getShell(), SWT.ICON_WARNING | SWT.OK,
          Resources.getString("edit.take.control.general.error.title"),
          Resources.getString("edit.take.control.general.error"));
      
    }
  }
  
  @Override
  public String getDescription() {
    // getName is called for its side effect of setting the description, so super.getDescription
    // returns the help text even if getName was never called before.
    getName();
    return super.getDescription();
  }
  
  @Override
  public String getName() {
    // The name and description come from the resources on each call, because the constructors
    // passed an empty name.
    setDescription(Resources.getString("nextpagemenu.edit.me.help")); 
    return Resources.getString("nextpagemenu.edit.me"); 
  }
  
  @Override
  public boolean isEnabled() {
    
    if (getOsFileEntity() != null) {
      return getLibrary().getOnlyICanEditCommand(getOsFileEntity()).canExecute();
    }//else
    
    return getLibrary().getOnlyICanEditCommand(document).canExecute();
    
  }
  

  public void useCheckedInterface(boolean showChecked) {
  }
  
  
  /**
   * <ul>
   *   <li>If the file isn't tracked the button should look like 
   *              the "self" interface</li>
   *   <li>Otherwise check whether only you can edit
   * </ul>
   */
  public boolean isSelected() {
    
    // An untracked file is shown as selected, like the state where only you can edit.
    if (!isFileTracked()) {
      return true;
    }
        
    try {
      if (getOsFileEntity() != null) {
        CommandExecutor executor = getLibrary()
          .getCanOnlyIEditCommand(getOsFileEntity());      
      
        // The command result is cast to Boolean; an ApplicationException is logged and reports the
        // action as not selected.
        return ((Boolean)executor.execute()).booleanValue();
      }//else
      
      CommandExecutor executor = getLibrary()
        .getCanOnlyIEditCommand(document);      
    
      return ((Boolean)executor.execute()).booleanValue();
      
      
    } catch (ApplicationException e) {
      logger.error("",e); 
      return false;
    }
    
  }
  
  public boolean isViewable() {
    
    /**
     * If it is selected it is always viewable
     */
    if (isSelected()) {
      return true;
    }
    
    // When not selected, the action is viewable only if everyone can edit; an ApplicationException
    // is logged and returns true, so the entry stays visible.
    try {
      
      if (getOsFileEntity() != null) {
        CommandExecutor executor = getLibrary()
          .getCanEveryoneEditCommand(getOsFileEntity());      
    
        return ((Boolean)executor.execute()).booleanValue();
      }  //else
      
      CommandExecutor executor = getLibrary()
        .getCanEveryoneEditCommand(document);      
  
      return ((Boolean)executor.execute()).booleanValue();
    
    } catch (ApplicationException e) {
      logger.error("",e); 
      return true;
    }
    
  }
}
