/*
 * A checkable action that lets everyone edit a document, working on an OsFileEntity when one was
 * given and on a DocumentEntity otherwise. performAction, isEnabled and isSelected each choose the
 * file-based or document-based command by that same test. Before running the command,
 * performAction registers this action as the command's listener with the UICommandEventConsumer. A
 * synchronous ApplicationException is routed into handleCommandAbort, which logs it and shows a
 * warning chosen by the exception type.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.EditKeyChangeFailedException;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.command.EveryoneCanEditCommand;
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

public class EveryoneCanEditAction extends FileAction implements Selectable, Viewable
{
	private static final Logger logger = Logger.getLogger( EveryoneCanEditAction.class );
	/**
	 * From the file constructor this is the file's document, or null when the file is null;
	 * isViewable depends on it.
	 */
	private DocumentEntity document;
	private UICommandEventConsumer uiCommandEventConsumer;

	public EveryoneCanEditAction( CommandLibrary library, OsFileEntity file, UICommandEventConsumer uiCommandEventConsumer )
	{
		// Empty name: the name and description come from the overridden getters.
		super( "", library, file );
		Verify.argument( library != null, "Command library cannot be null." );
		if( null != file ) {
			document = file.getDocument();
		}
		this.uiCommandEventConsumer = uiCommandEventConsumer;
	}

	public EveryoneCanEditAction( CommandLibrary library, DocumentEntity document, UICommandEventConsumer uiCommandEventConsumer )
	{
		super( "", library, null );
		Verify.argument( library != null, "Command library cannot be null." );
		Verify.argument( document != null, "document cannot be null." );
		this.document = document;
		this.uiCommandEventConsumer = uiCommandEventConsumer;
	}


	public String getName()
	{
		return Resources.getString( "nextpagemenu.edit.anybody" );
	}

	public String getActionKey()
	{
		return "anyone.can.edit";
	}

	public String getDescription()
	{
		return Resources.getString( "nextpagemenu.edit.anybody.help" );
	}

	protected void performAction() throws ApplicationException
	{
		CommandExecutor executor;
		if( null != getOsFileEntity() ) {
			executor = getLibrary().getEveryoneCanEditCommand( getOsFileEntity() );
		} else {
			executor = getLibrary().getEveryoneCanEditCommand( document );
		}
		try {
			// The listener is registered before execute so events the command raises while running
			// reach this action.
			uiCommandEventConsumer.addCommandListener( this, executor.getCommand() );
			executor.execute();
		} catch( ApplicationException ex ) {
            handleCommandAbort( executor.getCommand(), ex );
        }
	}

    /**
     * The command must be an EveryoneCanEditCommand. EditKeyChangeFailedException gets its own
     * message, and any other throwable must be an ApplicationException. Boxes are parented on the
     * main shell, since this action holds no parent of its own.
     */
    public void handleCommandAbort( Command command, Throwable t )
    {
        Verify.argument( command instanceof EveryoneCanEditCommand );
        logger.error( "Could not release edit key:", t );
        if (t instanceof EditKeyChangeFailedException) {
            displayMessageBox(Main.getShell(), SWT.OK | SWT.ICON_WARNING, Resources.getString("edit.release.control.error.title"), Resources.getString("edit.release.control.error"));
        } else {
            Verify.argument(t instanceof ApplicationException );
            displayMessageBox(Main.getShell(), SWT.OK | SWT.ICON_WARNING, Resources.getString("edit.release.control.general.error.title"), Resources.getString("edit.release.control.general.error"));
        }
    }

    /**
     * Builds a fresh executor on every call and reports whether the command can execute now.
     */
    public boolean isEnabled()
	{
		CommandExecutor executor;
		if( null != getOsFileEntity() ) {
			executor = getLibrary().getEveryoneCanEditCommand( getOsFileEntity() );
			return executor.canExecute();
		} else {
			executor = getLibrary().getEveryoneCanEditCommand( document );
			return executor.canExecute();
		}
	}


	/**
	 * Runs the can-everyone-edit query, whose result is a Boolean; a failed query is logged and
	 * reported as unselected.
	 */
	public boolean isSelected()
	{
		try {
			CommandExecutor executor;
			if( null != getOsFileEntity() ) {
				executor = getLibrary().getCanEveryoneEditCommand( getOsFileEntity() );
				return ((Boolean) executor.execute()).booleanValue();
			} else {
				executor = getLibrary().getCanEveryoneEditCommand( document );
				return ((Boolean) executor.execute()).booleanValue();
			}
		} catch( ApplicationException ex ) {
			logger.error( "", ex );
			return false;
		}
	}


	public void useCheckedInterface( boolean use )
	{
		// do nothing, it's yes or no.
	}

	/**
	 * True only when a document is known, which fails only for the file constructor given a null
	 * file.
	 */
	public boolean isViewable()
	{
		if( null == document ) {
			return false;
		}
		return true;
	}
}
