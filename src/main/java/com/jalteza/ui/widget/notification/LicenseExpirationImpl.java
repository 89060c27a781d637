package com.jalteza.ui.widget.notification;

import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.License;
import com.jalteza.domain.notification.Notification;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.work.command.CommandExecutor;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;

/**
 * Implementation of <code>LicenseExpiration</code>
 */
public class LicenseExpirationImpl implements LicenseExpiration {

	private static final Logger logger = Logger.getLogger(LicenseExpirationImpl.class);

	private static final String DEFAULT_ACTION_ID = "browse.to.url";

	private static final String IMAGE_EXTENTION = ".gif";

	private Image expiredLicenseImage;

	private String actionId;

	private Object actionArg;

	private ImageCache imageCache;

	private CommandExecutor findLocalIdentityExecutor;

	/**
	 * Not validated. The comparison is strict: with 30, a license that has 29 days left is
	 * reported and one with 30 days left is not.
	 */
	private int daysBeforeInformOfExpiration;

	/**
	 * Constructs a <code>LicenseExpirationImpl</code> with the specified image cache.
	 * 
	 * @param imageCache
	 *            The image cache.
	 * @param findLocalIdentityExecutor
	 *            The command executor used to get the local identity.
	 * @param daysBeforeInformOfExpiration
	 *            The number of days before expiration from which the license is reported as near expiration.
	 */
	public LicenseExpirationImpl(ImageCache imageCache, CommandExecutor findLocalIdentityExecutor,
			int daysBeforeInformOfExpiration) {

		Verify.argument(imageCache != null);
		Verify.argument(findLocalIdentityExecutor != null);

		this.imageCache = imageCache;
		// Loaded once and returned for every expired license.
		this.expiredLicenseImage = imageCache.getImage("license_expired.gif");
		this.findLocalIdentityExecutor = findLocalIdentityExecutor;
		this.daysBeforeInformOfExpiration = daysBeforeInformOfExpiration;
	}

	/**
	 * Returns the expiration image associated with the license.
	 * 
	 * @return The expiration image, or null if the license is not near expiration.
	 */
	public Image getExpirationImage(Notification notifcation) {
		Image expirationImage = null;

		License license = getLicense();

		// The action ID and arg are only ever assigned here. They stay null until the first
		// near-expiry call and keep their last values when the license is no longer near expiry.
		if (license.getDaysToExpire() < daysBeforeInformOfExpiration) {
			this.actionId = DEFAULT_ACTION_ID;
			this.actionArg = Resources.getString("url.nextpage.license.nonTrial");
			if (license.isTrial()) {
				// For a trial license, the trial URL replaces the non-trial one.
				this.actionArg = Resources.getString("url.nextpage.license.trial");
			}
			// The expiry check comes after the action is set, so expired licenses still get the
			// browse action.
			if (license.isExpired()) {
				return expiredLicenseImage;
			} else {
				// With 7 days left this looks up "license_expires_7.gif". The cache needs one
				// image per day count below the threshold.
				expirationImage = imageCache.getImage("license_expires_" + license.getDaysToExpire()
						+ IMAGE_EXTENTION);

			}
		}

		return expirationImage;
	}

	private License getLicense() {
		IdentityEntity identity = null;
		try {
			// On failure, identity stays null. With assertions disabled, getLicense() then throws
			// NullPointerException.
			identity = (IdentityEntity) findLocalIdentityExecutor.execute();
		} catch (ApplicationException e) {
			logger.error("Could not getIdentity.", e);
		}
		assert identity != null;

		License license = identity.getLicense();
		assert license != null;
		return license;
	}

	/**
	 * Returns the action ID associated with the license.
	 * 
	 * @return The action ID associated with the license. This can be null if no action ID is set.
	 */
	public String getActionId() {
		return this.actionId;
	}

	/**
	 * Returns the action arg associated with the license.
	 * 
	 * @return The action arg associated with the license. This can be null if no action arg is set.
	 */
	public Object getActionArg() {
		return this.actionArg;
	}
}
