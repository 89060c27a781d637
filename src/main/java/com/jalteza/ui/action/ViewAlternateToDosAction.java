/*
 * A status-indicator action tied to the branching indicator location for the given file entity.
 * The shared behaviour comes from StatusIndicatorAction; this class only adds help text and a
 * name.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.domain.status.StatusIndicatorLocation;
import com.jalteza.domain.status.StatusManager;

public class ViewAlternateToDosAction extends StatusIndicatorAction {

	public ViewAlternateToDosAction(CommandLibrary library, 
                                  StatusManager statusManager, 
                                  OsFileEntity currentVersionFileEntity) {
		super(library, statusManager, StatusIndicatorLocation.BRANCHING_INDICATOR,
        currentVersionFileEntity);
    
    setDescription(
      Resources.getString("nextpagemenu.viewalternates.help"));
	}
  
  /**
   * The name is read from resources on each call instead of being passed to the superclass
   * constructor.
   */
  public String getName() {
    return Resources.getString("nextpagemenu.viewalternates");
  }

}
