/*
 * Opens the about dialog from a parent composite, an image and an action, and the constructor
 * checks that these three are non-null. Any exception while creating or showing the dialog is
 * logged and swallowed, so performAction does not fail because of it.
 */
package com.jalteza.ui.action;

import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.integration.IntegrationService;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.ui.widget.AboutDialog;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class ShowAboutDialogAction extends AbstractAction
{
	private static final Logger logger = Logger.getLogger( ShowAboutDialogAction.class );

	private Composite parent;
	private Image image;
	private Action action;
	private IntegrationService service;

	public ShowAboutDialogAction( Composite parent, Image image, Action action, IntegrationService service )
	{
		super( Resources.getString( "systraymenu.help.about" ) );
		Verify.argument( parent != null, "Parent cannot be null." );
		Verify.argument( image != null, "Image cannot be null." );
		Verify.argument( action != null, "Action cannot be null." );
		this.parent = parent;
		this.image = image;
		this.action = action;
		this.service = service;

		setDescription( Resources.getString( "nextpagemenu.about.help" ) );
	}

	@Override
	public String getActionKey()
	{
		return "show.about.dialog";
	}
	/**
	 * @see com.jalteza.infrastructure.ui.widget.AbstractAction#performAction()
	 */
	@Override
	protected void performAction()
		throws ApplicationException
	{
		try
		{
			final AboutDialog dialog = new AboutDialog( parent, image, action );
			dialog.open();
			// forceActive is called after open so the new dialog is brought to the front.
			dialog.forceActive();
		}
		catch( final Exception ex )
		{
			// Catching Exception keeps the caller running when the dialog fails; the error shows
			// only in the log.
			logger.error( "Could not show the about dialog.", ex );
		}
	}
}
