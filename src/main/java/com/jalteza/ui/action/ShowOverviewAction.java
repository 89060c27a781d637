/*
 * Browses to the overview location, whose name and path are resource strings, using the inherited
 * URL-browsing behaviour.
 */
package com.jalteza.ui.action;

import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;

public class ShowOverviewAction extends BrowseToURLAction 
{
	public ShowOverviewAction()
	{
		super( Resources.getString( "systraymenu.help.overview" ), Resources.getString( "systraymenu.help.overview.path" ) );
	}

	@Override
	public String getActionKey()
	{
		return "show.overview";
	}
	
	@Override
	protected void performAction()
		throws ApplicationException
	{
		// Delegates unchanged to the parent's browsing step.
		super.performAction();
	}
}
