package com.jalteza.ui.action;

import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.ui.UIContext;

/**
 * Shows the dashboard.
 *
 */
public class StaticShowDashboardAction extends ShowDashboardAction
{
	/**
	 * Construct an action to show the dashboard.
	 * @param uiContext UI context
	 * @param imgCache image cache
	 */
	public StaticShowDashboardAction( final UIContext uiContext, final ImageCache imgCache )
	{
		super( uiContext, imgCache );
		setName( Resources.getString( "toolbar.view-dashboard.txt" ) );
		setDescription( Resources.getString( "toolbar.view-dashboard.tooltip" ) );
	}

	/*
	 * Returns the action key - used to match resources.
	 * @return action key, to match resources
	 */
	public String getActionKey()
	{
		return ( "static.show.dashboard" );
	}
}
