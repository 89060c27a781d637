/*
 * Value object holding an error's type, title, description and optional cause for error reporters
 * to display, with no setters. The constructors reject any type other than ERROR_FATAL or
 * ERROR_WARNING, and a null title or description, while the exception may be null.
 */
package com.jalteza.infrastructure.ui.widget;

import com.jalteza.util.Verify;

/**
 * Class encapsulating an error message;
 */
public class ErrorMessage {
	public static final int ERROR_FATAL = 0;
	public static final int ERROR_WARNING = 1;
	
	private int type;
	private String description;
	private Throwable exception;
	private String title;
	
	public ErrorMessage(int type, String title, String description) {
		// Delegates with a null exception, so getException returns null for messages built this
		// way.
		this(type, title, description, null);
	}

	public ErrorMessage(int type,
            String title,
            String description, 
			Throwable exception)
	{
		Verify.argument((type == ERROR_FATAL || type == ERROR_WARNING), 
				"Invalid error type.");
		Verify.argument(description != null, "Description cannot be null.");
		Verify.argument(title != null, "Title cannot be null.");
		this.description = description;
		this.type = type;
		this.exception = exception;
		this.title = title;
	}
	
	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @return Returns the type.
	 */
	public int getType() {
		return type;
	}
	/**
	 * @return Returns the exception.
	 */
	public Throwable getException() {
		return exception;
	}

	/**
     * @return Returns the title.
     */
    public String getTitle() {
        return title;
    }
}
