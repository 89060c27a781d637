package com.jalteza.ui.widget.dashboard.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the information needed
 * to update the old and new
 * activity nodes in the tree.
 */
public class WatchItemActivity {
    /**
     * Neither list is ever null: the constructors keep the empty defaults for null, and the
     * setters replace null with a new empty list.
     */
    List currentActivity = new ArrayList();
    List oldActivity = new ArrayList();
    
    public WatchItemActivity () {
        
    }
    
/**
 * 
 * @param currentActivity the current activity; ignored if null
 * @param oldActivity the old activity; ignored if null
 */
    public WatchItemActivity(List currentActivity, List oldActivity) {
        if (null != currentActivity) { 
            this.currentActivity = currentActivity;
        }
        if (null != oldActivity) {
            this.oldActivity = oldActivity;
        }
    }
    
    /**
     * The given list is stored as is, not copied, so the caller's later changes are seen here.
     */
    public void setCurrentActivity(List currentActivity) {
        if (null != currentActivity) {
            this.currentActivity = currentActivity;
        } else {
            this.currentActivity = new ArrayList();
        }
    }
    
    /**
     * This returns a shallow copy, but the cast requires the stored list to be an ArrayList; any
     * other List type throws ClassCastException.
     */
    public List getCurrentActivity() {
        return (List)((ArrayList)currentActivity).clone();
    }
    
    public void setOldActivity(List oldActivity) {
        if (null != oldActivity) {
            this.oldActivity = oldActivity;
        } else {
            this.oldActivity = new ArrayList();
        }
    }
    
    public List getOldActivity() {
        return (List)((ArrayList)oldActivity).clone();
    }
}
