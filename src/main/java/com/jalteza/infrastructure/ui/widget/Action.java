package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.work.command.Command;

import org.eclipse.swt.graphics.Image;

/**
 * Action
 * 
 * Represents an abstract user action.
 * 
 */
public interface Action {
	
	/**
	 * Perform the actual execution of the action.
	 * 
	 * @return true if the action executed, false otherwise
	 */
	public boolean execute();

	/**
	 * Return whether this action is currently enabled or not.
	 *
	 * @return whether this action is currently enabled or not.
	 */
	public boolean isEnabled();
	
	/**
	 * @return the displayable text for this Action.  This method MUST return non-null.
	 */
	public String getName();

	/**
	 * @return the SWT keyCode that represents the accelerator for this Action
	 */
	public int getAccelerator();

	/**
	 * @return the description in this Action
	 */
	public String getDescription();

	/**
	 * @return the image for this Action
	 */
	public Image getImage();

	 /**
	 * @return the image id for this Action
	 */
	public String getImageId();

	/**
	 * @return the string that uniquely identifies this action.
	 */
	public String getActionKey();
	
	/**
	 * @return the string value that may be optionally associated with an action. I.e this may be a URL for a go to URL action, or any other contextual data the action needs to do its job.
	 */
	public String getActionValue();

	/**
	 * Will be called if a command submitted by the action is aborted.
	 * 
	 * @param command the submitted command
	 * @param throwable the exception associated with the abort, if any
	 */
	public void handleCommandAbort(final Command command, final Throwable throwable);

	/**
	 * Will be called if a command submitted by the action is committed.
	 * 
	 * @param command the submitted command
	 * @param commandResult the result of the command, if any
	 */
	public void handleCommandCommit(final Command command, final Object commandResult);
}
