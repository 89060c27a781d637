/*
 * Wraps the save-as-unrelated command for one OS file as a UI action, like the master variant but
 * also refusing files whose category is untracked; the same guard is applied both when enabling
 * and when running.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.work.command.CommandExecutor;

/**
 * Action that saves a file as a new, unrelated document.
 *
 */
public class SaveAsUnrelatedAction extends FileAction
{
	/**
	 * Constructor.
	 *
	 * @param library is the command library.
	 */
	public SaveAsUnrelatedAction( final CommandLibrary library, final OsFileEntity osFileEntity )
	{
		super( Resources.getString("docrelationship.saveasnewmaster"), library, osFileEntity );
		setDescription("");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getActionKey()
	{
		return "create.unrelated.document";
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEnabled()
	{
		// Untracked files are excluded before the library is asked for an executor, so such a file
		// never reaches the command.
		if( getOsFileEntity() != null &&
			!getOsFileEntity().isCategoryUntracked())
		{
			final CommandExecutor executor = getLibrary().getSaveAsUnrelatedCommand( getOsFileEntity() );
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
		if( getOsFileEntity() != null &&
			!getOsFileEntity().isCategoryUntracked())
		{
			final CommandExecutor executor = getLibrary().getSaveAsUnrelatedCommand( getOsFileEntity() );
			// A false canExecute at run time makes the call a silent no-op.
			if( executor.canExecute() )
			{
				executor.execute();
			}
		}
	}
}
