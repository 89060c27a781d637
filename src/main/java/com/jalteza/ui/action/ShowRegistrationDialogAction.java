package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.domain.identity.License;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.widget.LicenseRegistrationDialog;

import org.apache.log4j.Logger;

/**
 * Responsible for displaying a registration dialog.
 *
 */
public class ShowRegistrationDialogAction extends AbstractAction
{
	/**
	 * Class logger.
	 */
	private final static Logger logger = Logger.getLogger( ShowRegistrationDialogAction.class );

	/**
	 * Application context.
	 */
	private Context context;

	/**
	 * Command library.
	 */
	private CommandLibrary library;

	/**
	 * Image to display in the dialog title bar.
	 */
	private Icon icon;

    private MenuFactory menuFactory;

	/**
	 * Constructs the action.
	 *
	 * @param context application context
	 * @param titleBarIcon image to display in the dialog title bar
	 * @param menuFactory menu factory
	 */
	public ShowRegistrationDialogAction( final Context context,
                                         final Icon titleBarIcon,
                                         final MenuFactory menuFactory )
	{
		super( Resources.getString( "systraymenu.register" ) );
		this.context = context;
        this.menuFactory = menuFactory;
		this.library = (CommandLibrary)context.getService( CommandLibrary.class );
		assert library != null;
		this.icon = titleBarIcon;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getActionKey()
	{
		return "register.nextpage";
	}

	/**
	 * {@inheritDoc}
	 */
	protected void performAction()
		throws ApplicationException
	{
		// Refresh the local identity before showing its license; a failure is only logged.
		//
		try
		{
			library.getRefreshLocalIdentityCommand().execute();
		}
		catch( ApplicationException e )
		{
			logger.debug( "", e );
		}
		final IdentityManager manager = (IdentityManager)context.getService( IdentityManager.class );
		final License license = manager.getLocalIdentity().getLicense();
		final LicenseRegistrationDialog dialog = new LicenseRegistrationDialog( license , library, menuFactory);
		dialog.setImage( icon );
		dialog.open();
	}
}
