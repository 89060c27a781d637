package com.jalteza.domain.document.documentfile;

import com.jalteza.infrastructure.context.Context;

/**
 * An existing local file that is possibly tracked.
 */
public class FileAddedEvent extends DocumentFileEvent {

	/**
	 * Constructs the <code>FileAddedEvent</code> instance
	 * 
	 * @param context
	 *            the Context; cannot be null
	 * @param documentFile
	 *            the local DocumentFile
	 */
	public FileAddedEvent(Context context, DocumentFile documentFile) {
		// The dispatcher sends this only for a tracked file that is not open and not in a hidden
		// folder outside the recycle bin.
		super(context, documentFile);
	}
}
