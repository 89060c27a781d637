/*
 * Value holder for a notification row: the constructor stores the status class, significance flag,
 * string id and image id, and the getters return them as stored, with no setters. Any of the three
 * references may be null, as in the shared not-significant constant.
 */
package com.jalteza.domain.status;

/**
 * Implementation of the NotificationRow interface.
 */
public class NotificationRowImpl implements NotificationRow {

    private StatusClass statusClass;    
    private boolean significant;
    private StatusStringId stringId;
    private String imageId;
    
    
    public NotificationRowImpl(StatusClass statusClass, 
        boolean significant, StatusStringId stringId, String imageId) {
        
        this.statusClass = statusClass;
        this.significant = significant;
        this.stringId = stringId;
        this.imageId = imageId;
    }



	public boolean isSignificant() {
		return this.significant;
	}

    /** Returns the String ID. */
	public StatusStringId getStringId() {
		return this.stringId;
	}
	
	
    /** Returns the StatusClass. */
	public StatusClass getStatusClass() {
		return this.statusClass;
	}
	
	
    /** Returns the Image Id. */
    public String getImageId() {
		return this.imageId;
	}


    public String toString() {
        // Significant rows print their string id; all others print a fixed text with no id.
        if (isSignificant()) {
            return "Significant StringId= " + getStringId();
        } else {
            return "NotSignifican";
        }
    }

}
