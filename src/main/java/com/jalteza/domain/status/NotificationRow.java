package com.jalteza.domain.status;

/**
 * The data returned as part of a custom status bar notification.
 * It includes 'isSignificant' -- whether this notification means 
 * an actionable condition has occured, a string ID that indicates
 * the notification text for the condition, the status class that 
 * uniquely identifies a kind of notification, and an image ID to 
 * use for the icon
 * 
 */

public interface NotificationRow {

    public static final boolean SIGNIFICANT = true;
    public static final boolean NOT_SIGNIFICANT = false;
    
    /**
     * This shared row has a null status class, string and image, so a holder cannot tell which
     * status class produced it.
     */
    public static final NotificationRow NOT_SIGNIFICANT_NOTIFICATION = new
    	NotificationRowImpl(null, false, null, null);
    
	public boolean isSignificant();

	public StatusStringId getStringId();

	public StatusClass getStatusClass();
	
	/** Returns the Image Id. */
	public String getImageId();
	
}
