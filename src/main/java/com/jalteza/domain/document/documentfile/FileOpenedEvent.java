package com.jalteza.domain.document.documentfile;

import com.jalteza.infrastructure.context.Context;

/**
 * A local file was opened.
 */
public class FileOpenedEvent extends DocumentFileEvent {

	/**
	 * Constructs the <code>FileOpenedEvent</code> instance.
	 * 
	 * @param context
	 *            the Context; cannot be null
	 * @param documentFile
	 *            the DocumentFile; cannot be null
	 */
	public FileOpenedEvent(Context context, DocumentFile documentFile) {
		// Adds no state; the subclass type alone tells listeners the file was opened.
		super(context, documentFile);
	}
}
