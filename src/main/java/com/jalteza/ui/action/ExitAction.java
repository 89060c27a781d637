/*
 * Tray-menu action with key "exit.chrome" that shuts the whole application down through
 * Main.shutDown when performed.
 */
package com.jalteza.ui.action;

import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.ui.Main;

public class ExitAction extends AbstractAction
{
	public ExitAction()
	{
		super(Resources.getString("systraymenu.exit"));
	}
	
	public String getActionKey()
	{
		return "exit.chrome";
	}
	
	protected void performAction() throws ApplicationException
	{
		Main.shutDown();
	}
}
