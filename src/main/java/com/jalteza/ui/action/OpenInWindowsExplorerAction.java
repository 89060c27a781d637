/*
 * Runs the library's open-in-explorer command for the OS file entity held by the FileAction base
 * class.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.exception.ApplicationException;

/**
 * Opens up Windows Explorer for the file
 */
public class OpenInWindowsExplorerAction extends FileAction {

	public OpenInWindowsExplorerAction(CommandLibrary library, OsFileEntity osFileEntity) {
		super("Open in Windows Explorer", library, osFileEntity);
	}

	public String getActionKey() {
		return "open.in.explorer";
	}

	protected void performAction() throws ApplicationException {
		// A null entity makes the action do nothing instead of raising an error.
		if (getOsFileEntity() != null) {
			getLibrary().getOpenInWindowsExplorerCommand(getOsFileEntity())
				.execute();
		}
	}
}
