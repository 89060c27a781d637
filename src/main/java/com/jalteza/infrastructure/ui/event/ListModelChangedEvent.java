package com.jalteza.infrastructure.ui.event;

import com.jalteza.infrastructure.ui.widget.list.ListElement;
import com.jalteza.infrastructure.ui.widget.list.ListModel;

 /**
  * Unlike the other change events, this does not extend EventObject, so a null model is accepted.
  */
 public class ListModelChangedEvent {

    /*----------------------------------------------------------------------*
     * definitions
     *----------------------------------------------------------------------*/

    /**
     * event type     
     */
    private int type = -1;

    /**
     * Inserted elements were appended to the end of the list.
     */
    public static final int ELEMENT_ADDED = 0;

    /**
     *.An element in the list was removed.  
     */
    public static final int ELEMENT_REMOVED = 1;

    /** 
     * One or more elements in the list were updated
     */
    public static final int ELEMENT_UPDATED = 2;

    /**
     * two or more elements were changed.
     */
    public static final int LIST_REBUILT = 3;

    /**
     * The selection has changed.
     */
    public static final int SELECTION = 4;

    /*----------------------------------------------------------------------*
     * attributes
     *----------------------------------------------------------------------*/

    /*
     * the modified model
     */
    private ListModel model;

    /*
     * index of the first item updated
     */
    private int updateIndex = -1;

    /*
     * the list of elements that were updated.
     */
    private ListElement[] changes = null;

    /*----------------------------------------------------------------------*
     * model event methods.
     *----------------------------------------------------------------------*/

    /**
     * ctor taking the model and a list of list elements to be modified.
     */
    public ListModelChangedEvent(ListModel model, ListElement[] changedListElements) {
        // This form leaves type and updateIndex at -1, which matches no type constant, until
        // setType and setUpdateIndex are called.
        this.model = model;
        // The array is stored by reference, so later changes to it by the caller are visible
        // through getChanges.
        this.changes = changedListElements;
    }

    /**
     * ctor taking the model and a list of list elements to be modified.
     */
    public ListModelChangedEvent(ListModel model, ListElement[] changedListElements, int type) {
        this.model = model;
        this.type  = type;
        this.changes = changedListElements;
    }

    /**
     * ctor taking the model and a list of list elements to be modified.
     */
    public ListModelChangedEvent(ListModel model, ListElement[] changedListElements, int type, int insertionPoint) {
        this.model = model;
        this.type  = type;
        // insertionPoint is kept as updateIndex and can be read back with getUpdateIndex.
        this.updateIndex = insertionPoint;
        this.changes = changedListElements;
    }

    /**
     * get the changes in this event. Constitutes a list of changed elements
     */
    public ListElement[] getChanges() {
       return changes;
    }

   /**
     * get the model.
     * @return The model.
     */
    public ListModel getModel() {
        return model;
    }
    
    /**
     * Get the event type
     */
    public int getType() {
        return type;
    }
    
    /**
     * Type and update index can still change after construction; model and changes cannot.
     */
    public void setType(int type) {
    	this.type = type;
    }
    
    public int getUpdateIndex() {
    	return updateIndex;
    }
    
    public void setUpdateIndex(int updateIndex) {
    	this.updateIndex = updateIndex;
    }
    
	public String toString() {
	
		StringBuffer buffer = new StringBuffer("ListModelChangedEvent {\n");
	
		// The model is printed through its own toString, and a null model prints "null".
		buffer.append("updateIndex="+updateIndex + "\nmodel="+model);
		
		String type = null;
	
		// Only three types are named. ELEMENT_UPDATED, SELECTION and the -1 default print
		// type=null.
		switch (this.type) {
		
			case ELEMENT_ADDED :
				type = "ELEMENT_ADDED";
				break;
				
			case ELEMENT_REMOVED :
				type = "ELEMENT_REMOVED";
				break;
			case LIST_REBUILT : 
				type = "LIST_REBUILT";
				break;
		}
		
		buffer.append("\ntype="+type + "\n}");
		return buffer.toString();
	}
}
