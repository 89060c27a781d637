package com.jalteza.infrastructure.ui.event;

/**
 * The <code>QueuedExecutionEvent</code> describes the event object created when an 
 * task placed in a <code>ExecutionQueue</code> finishes its execution.
 */
public class QueuedExecutionEvent {
        
	/**
	 * This class keeps its own source field instead of using EventObject, so a null source is
	 * accepted.
	 */
	private Object source = null;
	private Object returnValue = null;

    /**
     * Constructor  
     * @param source the queue that is executing this event
     * @param returnValue the return value of the execution
     */
    public QueuedExecutionEvent(Object source, Object returnValue) {
    	// Neither argument is checked; a null return value is stored as given.
    	this.source = source;
    	this.returnValue = returnValue;
    }

    /**
     * Get the object that posted this event.
     *
     * @return the poster's source object
     */
    public Object getSource() {
        return source;
    }

    /**
     *  Get the return value from the execution.  Can be null.
     *  
     *  @return the return value of the RunnableWithReturn
     */
    public Object getReturnValue() {
    	return returnValue;
	}
    
     
}
