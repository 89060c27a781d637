package com.jalteza.ui.action;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.exception.ActionException;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.util.Verify;

import org.eclipse.swt.program.Program;

/**
 * Executes a shell command.
 */
public class ExecuteShellCommandAction extends AbstractAction
{
	private String command;
	
	/**
	 * Constructs a new ExecuteShellCommandAction.
	 *
	 * @param command A string command.
	 */
	public ExecuteShellCommandAction(String command)
	{
		super("Execute Shell Command");

		Verify.argument(command != null, "Command cannot be null.");
		
		this.command = command;
	}

	public String getActionKey()
	{
		// The action key is the same for every command string. Only getActionValue tells two
		// instances apart.
		return "open.file";
	}

	/**
	 * Get the command in the action.
	 *
	 * @return A string command.
	 */
	public String getActionValue()
	{
		return command;
	}

	/**
	 * @see AbstractAction#performAction()
	 */
	protected void performAction() throws ApplicationException
	{
		// A false return from launch becomes an ActionException, so failure reaches the caller's
		// error handling.
		if (!Program.launch(command))
		{
			throw new ActionException("Failed to execute command: " + command);
		}
	}
}
