package com.jalteza.domain.document.documentfile;

import com.jalteza.infrastructure.context.Context;

/**
 * A local file was tracked.
 */
public class FileTrackedEvent extends DocumentFileEvent {

	/**
	 * Constructs the <code>FileTrackedEvent</code> instance.
	 * 
	 * @param context
	 *            the Context; cannot be null
	 * @param documentFile
	 *            the DocumentFile; cannot be null
	 */
	public FileTrackedEvent(Context context, DocumentFile documentFile) {
		// Adds no state; the subclass type alone tells listeners the file became tracked.
		super(context, documentFile);
	}
}
