package com.jalteza.ui.widget.dashboard.tree;

import com.jalteza.ui.widget.dashboard.DisplayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Given changes to the WatchItemActivity,
 * this class will compare and store which
 * activity to add, remove, or update from
 * the list.  
 */
class ActivityDifference {
        
    /**
     * The three lists start empty and are never reassigned, so they are never null and callers can
     * iterate them without checks.
     */
    private List addActivity = new ArrayList();
    private List removeActivity = new ArrayList();
    private List updateActivity = new ArrayList();
    
    /**
     * This returns the live list rather than a copy, so callers' changes show up here.
     */
    public List getActivityToAdd() {
    	return addActivity;
    }
	
    public List getActivityToRemove() {
    	return removeActivity;
    }
	
	public List getActivityToUpdate() {
    	return updateActivity;
    }
	
	public void addNewActivity(DisplayAdapter adapter) {
	    addActivity.add(adapter);
	}
	
	public void addActivityToRemove(DisplayAdapter adapter) {
	    removeActivity.add(adapter);
	}
	
	public void addActivityToUpdate(DisplayAdapter adapter) {
	    updateActivity.add(adapter);
	}
	
}
