package com.jalteza.domain.document.documentfile;

import com.jalteza.infrastructure.context.Context;

/**
 * A file was versioned.
 */
public class FileVersionedEvent extends DocumentFileEvent {
	/**
	 * False unless the three-argument constructor sets it; the two-argument form always passes
	 * false.
	 */
	private boolean preventAdoption;

    /**
     * Constructs the <code>FileVersionedEvent</code> instance.
     * 
     * @param context
     *            the Context; cannot be null
     * @param documentFile
     *            the DocumentFile; cannot be null
     */
    public FileVersionedEvent(Context context, DocumentFile documentFile) {
        this(context, documentFile, false);
    }

    /**
     * Constructs the <code>FileVersionedEvent</code> instance.
     * 
     * @param context
     *            the Context; cannot be null
     * @param documentFile
     *            the DocumentFile; cannot be null
     * @param preventAdoption
     *            prevents this file from being adopted by a workflow
     */
    public FileVersionedEvent(Context context, DocumentFile documentFile, boolean preventAdoption) {
        super(context, documentFile);
        this.preventAdoption = preventAdoption;
    }

    /**
     * True tells listeners this file must not be adopted by a workflow.
     */
    public boolean getPreventAdoption() {
    	return preventAdoption;
    }
}
