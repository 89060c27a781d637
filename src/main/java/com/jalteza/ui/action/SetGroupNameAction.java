package com.jalteza.ui.action;

import com.jalteza.domain.group.DuplicateProjectException;
import com.jalteza.domain.group.ProjectManager;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.util.Verify;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Action used to set the name of a project.
 */
public class SetGroupNameAction extends AbstractAction
{
	/**
	 * Parent
	 */
	private Composite parent;

	/**
	 * Project Manager
	 */
	private ProjectManager projectManager;

	/**
	 * Group ID
	 */
	private Identifier groupId;
	
	/**
	 * New project name
	 */
	private String name;

	/**
	 * Construct an action.
	 *
	 * @param parent the parent composite
	 * @param projectManager the project manager that renames the group.
	 * @param groupId is the group to rename.
	 * @param name is the name to set to the group.
	 */
	public SetGroupNameAction(
		final Composite parent,
		final ProjectManager projectManager,
		final Identifier groupId,
		final String name )
	{
		this.parent = parent;
		this.projectManager = projectManager;
		this.groupId = groupId;
		this.name = name;

		Verify.argumentNotNull( parent );
		Verify.argumentNotNull( projectManager );
		Verify.argumentNotNull( groupId );
	}

	/**
	 * Sets the name of the group; null or blank names are ignored.
	 */
	protected void performAction()
		throws ApplicationException
	{
		try
		{
			if ( name == null )
			{
				return;
			}
			final String trimmedName = name.trim();
			if( trimmedName.length() > 0 )
			{
				projectManager.renameProject( groupId, trimmedName );
			}
		}
		catch( DuplicateProjectException e )
		{
			final MessageBox msgBox = new MessageBox( parent.getShell(), SWT.ICON_INFORMATION | SWT.OK );
			msgBox.setText( Resources.getString( "dashboard.action.setGroupName.duplicate.title" ));
			msgBox.setMessage( Resources.getString( "dashboard.action.setGroupName.duplicate" ));

			msgBox.open();
		}
	}
}
