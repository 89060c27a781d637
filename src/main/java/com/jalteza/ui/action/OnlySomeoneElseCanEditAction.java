/*
 * Shows the state in which only another user can edit a file, as a menu entry that is always
 * enabled and selected and does nothing when performed. Its label and help text are formatted from
 * resources with the file, and it is viewable only while the everyone-can-edit command cannot
 * execute.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.integration.ui.Selectable;
import com.jalteza.infrastructure.ui.Viewable;
import com.jalteza.infrastructure.work.command.CommandExecutor;

import org.apache.log4j.Logger;

/**
 * @see FileAction
 */
public class OnlySomeoneElseCanEditAction extends FileAction implements Selectable, Viewable {

  private static final Logger logger = Logger.getLogger(OnlySomeoneElseCanEditAction.class);
  
  public OnlySomeoneElseCanEditAction(CommandLibrary library, OsFileEntity osFileEntity) {
    
    //no name is set as this will come from the getName method
    super("", library, osFileEntity);
  }

  @Override
  protected void performAction() throws ApplicationException {
  }

  
  @Override
  public String getDescription() {
    getName();
    return super.getDescription();
  }
  
  @Override
  public String getName() {
    // Setting the description here is why getDescription calls getName first.
    setDescription(Resources.getString("nextpagemenu.edit.other.help", getOsFileEntity())); 
    return Resources.getString("nextpagemenu.edit.other", getOsFileEntity()); 
  }
  
  @Override
  public boolean isEnabled() {
    return true;
  }
  

  public void useCheckedInterface(boolean showChecked) {
    //nothing happens
  }
  
  
  public boolean isSelected() {
    return true;
  }
  
  public boolean isViewable() {
    
    CommandExecutor executor = getLibrary()
      .getEveryoneCanEditCommand(getOsFileEntity());
    
    // Whenever everyone-can-edit is executable, this entry is hidden.
    return !executor.canExecute();
    
  }
  
}
