/*
 * Action that turns off the first-tracking notification by writing the string "true" under a fixed
 * preference key and saving the preferences straight away.
 */
package com.jalteza.ui.action;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.util.Verify;

/**
 * The action to prevent the first tracking notification from displaying in the future.
 */
public class SupressFirstTrackNotificationAction extends AbstractAction {
	
	private static final String NAME = "Do not show first track notification action";
	private static final String PREFERENCE = "suppress-notification.autotracked";
	private PreferenceManager prefManager;
	
	public SupressFirstTrackNotificationAction(PreferenceManager prefManager) {
		super(NAME);
		// A preference manager is required because performAction writes through it.
		Verify.argument(prefManager != null);
		this.prefManager = prefManager;
	}
	
	protected void performAction() throws ApplicationException {
		prefManager.put(PREFERENCE, Boolean.TRUE.toString());
		prefManager.save();
	}
}
