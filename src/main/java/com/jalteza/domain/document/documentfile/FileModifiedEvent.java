package com.jalteza.domain.document.documentfile;

import com.jalteza.infrastructure.context.Context;

/**
 * A local file has been modified.
 */
public class FileModifiedEvent extends DocumentFileEvent {

	/**
	 * Constructs the <code>FileModifiedEvent</code> instance.
	 * 
	 * @param context
	 *            the Context; cannot be null
	 * @param documentFile
	 *            the DocumentFile does not necessarily be tracked but will
	 *            definitely support IFS; cannot be null
	 */
	public FileModifiedEvent(Context context,
	        DocumentFile documentFile) {
		// The dispatcher sends this for untracked files too; a tracked file gets it only while not
		// open.
		super(context, documentFile);
	}
}
