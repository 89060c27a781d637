package com.jalteza.domain.document.documentfile;

import com.jalteza.infrastructure.context.Context;

/**
 * A local file was closed.
 */
public class FileClosedEvent extends DocumentFileEvent {

	/**
	 * Constructs the <code>FileClosedEvent</code> instance.
	 * 
	 * @param context
	 *            the Context; cannot be null
	 * @param documentFile
	 *            the DocumentFile; cannot be null
	 */
	public FileClosedEvent(Context context, DocumentFile documentFile) {
		// Adds no state; the subclass type alone tells listeners the file was closed.
		super(context, documentFile);
	}
}
