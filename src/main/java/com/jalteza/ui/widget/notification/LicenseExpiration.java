package com.jalteza.ui.widget.notification;

import com.jalteza.domain.notification.Notification;

import org.eclipse.swt.graphics.Image;

/**
 * Provides info about an expiring license.
 */
public interface LicenseExpiration {

	/**
	 * Returns the expiration image associated with the license.
	 * 
	 * @param notification
	 *            The notification the image is requested for.
	 * @return The expiration image, or null if the license is not near expiration.
	 */
	public Image getExpirationImage(Notification notification);

	/**
	 * Returns the action ID associated with the license.
	 * 
	 * @return The action ID associated with the license. This can be null if no action ID is set.
	 */
	public String getActionId();

	/**
	 * Returns the action arg associated with the license.
	 * 
	 * @return The action arg associated with the license. This can be null if no action arg is set.
	 */
	public Object getActionArg();
}
