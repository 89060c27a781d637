package com.jalteza.ui.action;

import com.jalteza.application.ApplicationContext;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.ui.UIContext;
import com.jalteza.ui.widget.dashboard.Dashboard;

/**
 * Shows the dashboard.
 *
 */
public class ShowDashboardAction extends AbstractAction
{
	/**
	 * Dashboard instance -- will only ever have one dashboard.
	 */
	private static Dashboard dashboard;

	private ImageCache imgCache;
	
	private ApplicationContext context;
	
	private UIContext uiContext;

	/**
	 * Constructs the action.
	 * 
	 * @param uiContext UI context
	 * @param imgCache image cache
	 */
	public ShowDashboardAction( final UIContext uiContext, final ImageCache imgCache )
	{
		super( Resources.getString( "nextpagemenu.show.dashboard" ) );
		this.imgCache = imgCache;
		this.context = uiContext.getApplicationContext();
		this.uiContext = uiContext;
		setDescription( Resources.getString( "nextpagemenu.show.dashboard.help" ) );
	}

	/**
	 * Shows the dashboard dialog when the command is executed.
	 */
	protected void performAction()
		throws ApplicationException
	{
		// Only want one dashboard.
		// Also make sure that the dashboard doesn't get disposed, since we never reset
		// the reference to it. If the dashboard gets disposed, a new one will be created.
		//
		if(( null == dashboard ) || ( dashboard.isDisposed() ))
		{
			dashboard = new Dashboard( context, uiContext, imgCache );
		}

		// If the dashboad is visible and it is minimized, might as well
		// set the minimized state to false so that it shows as normal.
		if(( dashboard.isVisible() ) && ( dashboard.getMinimized() ))
		{
			dashboard.setMinimized(false);
		}
		dashboard.open();
		dashboard.forceActive();
	}

	/*
	 * Returns the action key - used to match resources.
	 * @return action key, to match resources
	 */
	public String getActionKey()
	{
		return ( "show.dashboard" );
	}

	public String getImageId()
	{
		return "act_center.bmp";
	}

	/**
	 * Returns the dashboard window that has been opened (null if never or none).
	 *
	 * @return the dashboard instance
	 */
	public Dashboard getDashboard()
	{
		return ( dashboard );
	}
}
