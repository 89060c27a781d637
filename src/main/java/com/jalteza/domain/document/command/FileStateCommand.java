/*
 * Looks up the state of a file through the document manager, either by file or by OS file entity.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import java.io.File;

public class FileStateCommand extends DocumentCommandImpl
{
	private File file;
	private OsFileEntity fileEntity;

	public FileStateCommand(Context context, File file)
	{
		super(context);
		Verify.argument(file != null);
		this.file = file;
	}

	/**
	 * Unlike the file constructor, this one accepts null and then leaves both fields unset.
	 */
	public FileStateCommand(Context context, OsFileEntity fileEntity)
	{
		super(context);
		this.fileEntity = fileEntity;
		if(fileEntity != null)
		{
			this.file = fileEntity.getFile();
		}
	}

	@Override
	public Object execute() throws ApplicationException
	{
		Verify.state(canExecute());
		// When the entity is present, it is used in preference to the file taken from it.
		if(fileEntity != null){
			return getDocumentManager().getFileState(fileEntity);
		}
		return getDocumentManager().getFileState(file);
	}
}
