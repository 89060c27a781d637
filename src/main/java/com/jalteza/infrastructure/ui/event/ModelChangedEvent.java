package com.jalteza.infrastructure.ui.event;

import com.jalteza.infrastructure.ui.Model;

import java.util.EventObject;

/** 
 * Event describing a modified Model.
 */
public class ModelChangedEvent extends EventObject {
    
    /**
     * Model which is being modified.
     */
    private Model model;
    
    /**
     * Cunstructor for creating an object event.     
     * @param source The "thing" invoking the event.
     * @param model The Model which is being modified.
     */
    public ModelChangedEvent(Object source, Model model) {
        // EventObject throws IllegalArgumentException for a null source; the model may be null.
        super(source);
        this.model = model;
    }
    
    /**
     * Get the model being modified.
     * @return The model
     */
    public Model getModel() {
        return this.model;
    }
}
