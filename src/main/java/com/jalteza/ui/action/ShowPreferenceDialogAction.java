/*
 * Shows the preferences dialog and keeps at most one open instance in a static field shared by
 * every instance of this action. Each run builds a new preferences model from the preference
 * manager, command library and machine image. If the existing dialog is not yet disposed it is
 * raised and focused; otherwise a new dialog is created with the logo and task bar icon and
 * opened.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.ui.widget.PreferenceDialog;
import com.jalteza.ui.widget.model.PreferencesModel;
import com.jalteza.ui.widget.model.PreferencesModelImpl;
import com.jalteza.util.Verify;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class ShowPreferenceDialogAction extends AbstractAction
{
	private UserPreferenceManager prefManager;
	private CommandLibrary commands;
	private Image machineImage;
	private Icon taskBarIcon;
	private Image logo;
	private Composite parent;

	/**
	 * Static, so all actions share one dialog; once it is disposed, the next run replaces it.
	 */
	private static PreferenceDialog dlg = null;

	public ShowPreferenceDialogAction( UserPreferenceManager prefManager, CommandLibrary commands, Image machineImage, Icon taskBarIcon, Image logo )
	{
		super( Resources.getString( "systraymenu.preferences" ) );
		Verify.argument( prefManager != null, "Preference manager cannot be null." );
		Verify.argument( commands != null, "Command library cannot be null." );
		Verify.argument( machineImage != null, "Machine image cannot be null." );
		Verify.argument( logo != null, "Logo image cannot be null." );
		this.commands = commands;
		this.prefManager = prefManager;
		this.machineImage = machineImage;
		this.taskBarIcon = taskBarIcon;
		this.logo = logo;

		// Parent stays null unless setParent is called before performAction; a new dialog takes
		// whatever parent is set at that moment.
		parent = null;
	}

	public String getActionKey()
	{
		return "show.preferences";
	}
	/**
	 * @see com.jalteza.infrastructure.ui.widget.AbstractAction#performAction()
	 */
	protected void performAction()
		throws ApplicationException
	{
		final PreferencesModel model;
		model = new PreferencesModelImpl( prefManager, commands, machineImage );
		if( ( null != dlg ) && (!dlg.isDisposed()) )	// If dialog already exists, bring it to the front
		{
			dlg.forceActive();
			dlg.forceFocus();
			dlg.setVisible( true );
		}
		else
		{
			dlg = new PreferenceDialog( parent, model, logo );
			dlg.setImage( taskBarIcon );
			dlg.setBlockOnOpen( true );
			dlg.open();
		}
	}

	public void setParent( Composite parent )
	{
		this.parent = parent;
	}
}
