/*
 * Menu action that untracks one file entity and is visible and enabled only while an entity is
 * set. The entity can be replaced through setFileEntity, and performAction checks the untrack
 * command again before running it.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.Viewable;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.infrastructure.work.command.CommandExecutor;

public class UntrackFileAction extends AbstractAction
implements
Viewable {
	private CommandLibrary commandLibrary;
	private FileEntity fileEntity;
	
	public UntrackFileAction(CommandLibrary commandLibrary, FileEntity fileEntity) {
		// A null entity is accepted here; it hides and disables the action until setFileEntity
		// supplies one.
		super(Resources.getString("nextpagemenu.real.untrack"));
		this.commandLibrary = commandLibrary;
		this.fileEntity = fileEntity;
		setDescription(Resources.getString("nextpagemenu.untrack.help"));
	}

	public String getActionKey() {
		return "file.track.off";
	}
	
	public String getName() {		
		return Resources.getString("nextpagemenu.real.untrack");
	}
	
	/**
	 * Call to make sure there is a file to untrack before anything else happens.
	 */
	public boolean isViewable() {
		if (null == this.fileEntity)
			 return false;
		 else
			 return true;
	}

	public void setFileEntity(FileEntity fileEntity) {
		this.fileEntity = fileEntity;
	}
	
	public boolean isEnabled() {
		if ( null == fileEntity)
			return false ;
		else {
			// The enabled flag follows whether the untrack command can currently run for this
			// entity.
			return commandLibrary.getUntrackCommand(fileEntity).canExecute() ;
		}
	}

	protected void performAction() throws ApplicationException {
		assert null != fileEntity : "Attempting to execute Track/Untrack Action with no files";
		CommandExecutor executor = commandLibrary.getUntrackCommand(fileEntity);
		// If the command cannot execute at click time, the action does nothing and reports no
		// error.
		if(executor.canExecute()){
			executor.execute();
		}	
	}
}
