/*
 * Abstract base for actions on one file, holding the FileEntity and CommandLibrary given to its
 * constructor for subclasses. The document, document id and action value all come from that file,
 * and each is null when the file is null; the action value is the document id in Base64.
 * isFileTracked runs the file-state command, compares the state with FILE_TRACKED, and treats any
 * ApplicationException as untracked after logging it.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.FileState;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.infrastructure.work.command.CommandExecutor;

import org.apache.log4j.Logger;

public abstract class FileAction extends AbstractAction
{
	private static final Logger logger = Logger.getLogger( FileAction.class );
	private FileEntity fileEntity;
	private CommandLibrary library;

	protected FileAction( String name, CommandLibrary library, FileEntity file )
	{
		super( name );
		this.fileEntity = file;
		this.library = library;
	}

	/**
	 * Casts the stored entity, so it must be an OsFileEntity or null; a null entity passes through
	 * as null.
	 */
	public OsFileEntity getOsFileEntity()
	{
		return (OsFileEntity) fileEntity;
	}

	public FileEntity getFileEntity()
	{
		return fileEntity;
	}

	public DocumentEntity getDocument()
	{
		if( null != fileEntity ) {
			return fileEntity.getDocument();
		}
		return null;
	}

	protected CommandLibrary getLibrary()
	{
		return library;
	}

	public String getActionValue()
	{
		Identifier docHid = getDocumentId();
		if( null != docHid ) {
			return docHid.toBase64String();
		}
		return null;
	}

	protected Identifier getDocumentId()
	{
		if( null != fileEntity ) {
			return fileEntity.getDocumentId();
		}
		return null;
	}

	protected boolean isFileTracked()
	{
		try {
			CommandExecutor executor = getLibrary().getFileStateCommand( getOsFileEntity() );
			FileState fileState = (FileState) executor.execute();
			return fileState.equals( FileState.FILE_TRACKED );
		} catch( ApplicationException ex ) {
			logger.error( "Description of what failed:", ex );
			return false;
		}
	}
}
