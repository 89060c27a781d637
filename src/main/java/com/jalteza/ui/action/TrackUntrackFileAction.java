/*
 * Checkable menu action that tracks a file when it is untracked and untracks it when it is
 * tracked. Each request for the name, key, enabled flag or selection, and each run, asks the
 * command library for the file's current state. The action therefore reflects the state at the
 * moment it is shown or run.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.FileState;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.integration.ui.Selectable;
import com.jalteza.infrastructure.ui.Viewable;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.infrastructure.work.command.CommandExecutor;
import com.jalteza.util.Verify;

import java.io.File;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TrackUntrackFileAction extends AbstractAction
implements Selectable,
		   Viewable {
	Logger logger = LogManager.getLogger(TrackUntrackFileAction.class);;
	private File file;
	private CommandLibrary library;
	
	public TrackUntrackFileAction(CommandLibrary library, File file) {
		super(Resources.getString("nextpagemenu.track"));
		setDescription(Resources.getString("nextpagemenu.track.help"));
		Verify.argument(file != null);
		Verify.argument(library != null);
		this.file = file;
		this.library = library;
	}

	public String getActionKey() {
		if (isFileTracked() )
			return "file.track.off";
		else
			return "file.track.on";
	}
	
	public String getName() {
		// The description is updated here as a side effect, so it matches the name whenever the
		// menu asks for the label; the two come from separate state queries.
		setDescription(getDescription(isFileTracked()));
		return getName(isFileTracked());
	}
	
	private String getName(boolean isTracked) {
		if(isTracked)
			return Resources.getString("nextpagemenu.untrack");
		else
			return Resources.getString("nextpagemenu.track");
	}

	private String getDescription(boolean isTracked) {
		if(isTracked)
			return Resources.getString("nextpagemenu.untrack.help");
		else
			return Resources.getString("nextpagemenu.track.help");
	}
	
	public boolean isViewable() {
		return true;
	}
	
	public boolean isEnabled() {
		if (isFileTracked())
			return library.getUntrackCommand(file).canExecute() ;
		else
			return library.getTrackCommand(file).canExecute() ;
	}

	protected void performAction() throws ApplicationException {
		if (isFileTracked())
			library.getUntrackCommand(file).execute();
		else
			library.getTrackCommand(file).execute();
	}

	/**
	 * The checked state mirrors tracking, so a tracked file shows a check mark.
	 */
	public boolean isSelected() {
		return isFileTracked();
	}
	
	public void useCheckedInterface(boolean showChecked) {
		//	Does nothing in this context
	}
	
	private boolean isFileTracked() {
		try {
			CommandExecutor executor = library.getFileStateCommand(file);
			FileState state = (FileState) executor.execute();
			// Only FILE_TRACKED counts as tracked; any other FileState value is treated as
			// untracked.
			return state.equals(FileState.FILE_TRACKED);
		}
		catch (ApplicationException e) {
			logger.error( "Description of what failed:", e );
			// A failed state query is treated as untracked, so the action then offers tracking.
			return false;
		}		
	}
}
