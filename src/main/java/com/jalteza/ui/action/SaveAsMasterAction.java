/*
 * Exposes the save-as-master command for one OS file as a UI action. Both the enabled check and
 * the run step ask the command library for a new executor bound to the file and go by its
 * canExecute answer. A helper reports the sequence of the master document's latest known version
 * as text.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.work.command.CommandExecutor;

import org.apache.log4j.Logger;

/**
 * Action that saves a file as a master document.
 *
 */
public class SaveAsMasterAction extends FileAction
{
	Logger logger = Logger.getLogger( SaveAsMasterAction.class );

	/**
	 * Constructor.
	 *
	 * @param library is the command library.
	 */
	public SaveAsMasterAction( final CommandLibrary library, final OsFileEntity osFileEntity )
	{
		super( Resources.getString("docrelationship.saveasmaster"), library, osFileEntity );
		setDescription("");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getActionKey()
	{
		return "save.as.master";
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEnabled()
	{
		// With no file attached the action is disabled; otherwise the answer is whatever the
		// library's executor for this file reports at the moment of the call.
		if( getOsFileEntity() != null )
		{
			final CommandExecutor executor = getLibrary().getSaveAsMasterCommand( getOsFileEntity() );
			return executor.canExecute();
		}
		else
		{
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void performAction()
		throws ApplicationException
	{
		if( getOsFileEntity() != null )
		{
			final CommandExecutor executor = getLibrary().getSaveAsMasterCommand( getOsFileEntity() );
			// canExecute is asked again at run time, so a run made while the command cannot
			// execute returns quietly without error.
			if( executor.canExecute() )
			{
				executor.execute();
			}
		}
	}

	/**
	 * @return the sequence number of the master document's latest known version or -1 if
	 * there isn't one.
	 */
	public String getMasterDocSequenceNumber()
	{
		// Stays -1 when there is no document or its master has no latest known version, so callers
		// always get a numeric string, for example "-1" or "7".
		int sequenceNumber = -1;
		final DocumentEntity document = getDocument();
		if( document != null )
		{
			if( document.getMaster().getLatestKnownVersion() != null )
			{
				sequenceNumber = document.getMaster().getLatestKnownVersion().getSequence();
			}
		}
		return Integer.toString( sequenceNumber );
	}
}
