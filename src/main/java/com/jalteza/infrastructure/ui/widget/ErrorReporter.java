package com.jalteza.infrastructure.ui.widget;

/**
 * Interface for reporting errors to the user.
 *
 */
public interface ErrorReporter {
	/**
	 * Reports an error to the user.
	 * 
	 *  @param message message describing the error.
	 */
	public void reportError(ErrorMessage message);
	
	/**
	 * Reports an error to the user and specifies whether the error should be reported synchronously.  
	 * 
	 *  @param message message describing the error.
	 *  @param synchronous determines whether the error is to be reported synchronously. 
	 */	
	public void reportError(ErrorMessage message, boolean synchronous);
}
