/*
 * Passes a folder move from an old location to a new one to the document manager, and returns null
 * once the move call completes.
 */
package com.jalteza.domain.document.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;

public class FolderMovedCommand extends DocumentCommandImpl
{
	private File	oldFolder;
	private File	newFolder;

	public FolderMovedCommand(Context context, File oldFolder, File newFolder)
	{
		super(context);
		Verify.argument(oldFolder != null);
		Verify.argument(newFolder != null);
		this.oldFolder = oldFolder;
		this.newFolder = newFolder;
	}

	@Override
	public boolean isSynchronous() {
	  return true;
	}

	@Override
	public Object execute() throws ApplicationException
	{
		try
		{
			getDocumentManager().moveFolder(oldFolder, newFolder);
		}
		catch (IOException e)
		{
			// The IOException is wrapped in ApplicationException, the only checked exception
			// execute declares.
			throw new ApplicationException("Error moving the folders", e);
		}

		return null;
	}
}
