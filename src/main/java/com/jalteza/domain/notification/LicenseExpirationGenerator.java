package com.jalteza.domain.notification;

import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.domain.identity.License;
import com.jalteza.domain.identity.LicenseExpirationWarningEvent;
import com.jalteza.domain.status.NotificationTrigger;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.EventBus;

import java.util.Date;

/**
 * Notifies the user, at most once every 24 hours, that the license has expired.
 */
public class LicenseExpirationGenerator extends NotificationGeneratorImpl {
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
	 */
	private static final long MS_24HOUR = 86400000;

    /**
     * The date of the last notification if there was one.
     */
	private Date lastLicenseExpirationNotificationDate;
	
    /**
     * Stores a reference to the Identity Manager used to get license info. 
     */
	private IdentityManager identityManager;
	
	public LicenseExpirationGenerator(Context context) {
		super(context);
		
		identityManager = (IdentityManager)context.getService(IdentityManager.class);
	}

	/**
	 * Registers for LicenseExpirationWarningEvent.
	 * 
	 * @see com.jalteza.domain.notification.NotificationGenerator#register(com.jalteza.infrastructure.event.EventBus)
	 */
	public void register(EventBus eb) {
		eb.register(this, LicenseExpirationWarningEvent.class);
	}


	/**
	 * Returns the local identity's license.
	 * 
	 * @return the license for this user.
	 */
	private License getLicense() {
		IdentityEntity identity = identityManager.getLocalIdentity();
		// Expects a local identity with a license whenever a warning event arrives.
		assert identity != null;
		
		License license = identity.getLicense();
		assert license != null;
		
		return license;
	}
	
	/**
	 * Checks to see if the license has expired and if so, then warns the user.
	 * 
	 * @param event the license expiration warning. 
	 */
	public void handleLicenseExpirationEvent(LicenseExpirationWarningEvent event) {
		// Captured once, so the same instant is compared and then stored.
		Date today = new Date();

		// An event arriving while the license is still valid leaves the last-notified time
		// unchanged.
		if (!isLicenseExpired(event)) {
			return;
		}
		
		if (haveNotifiedToday(today)) {
			return;
		}
		
		// Recorded before raising, so the 24-hour window starts at this notification. It is held
		// only in memory, for the life of this generator.
		lastLicenseExpirationNotificationDate = today; 
		
		String summaryKey = "notif.license.expired.short";
		String detailKey  = "notif.license.expired.long"; 
		raiseNotification(new NotificationImpl(NotificationTrigger.PROACTIVE, summaryKey, null, detailKey));
	}

	/**
	 * Returns true if this license is expired.
	 * 
	 * @param event
	 * @return true if the license is expired.
	 */
	private boolean isLicenseExpired(LicenseExpirationWarningEvent event) {
		License license = getLicense();
		return license.isExpired();
	}

	/**
	 * Checks to see if we already sent a notification and it is within 24hrs. 
	 * If so, the user will not receive the same notification.
	 * 
	 * @param today
	 * @return true if there was a notification within the last 24hrs.
	 */
	private boolean haveNotifiedToday(Date today) {
	    // This is a rolling window, not a calendar day. Notified at 09:00, further events are
	    // suppressed until 09:00 the next day.
	    return null != lastLicenseExpirationNotificationDate && today.getTime() < lastLicenseExpirationNotificationDate.getTime() + MS_24HOUR;
    }
}
