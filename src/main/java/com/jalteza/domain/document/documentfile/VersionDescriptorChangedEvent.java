/*
 * Carries a document file, its version descriptor and a flag telling whether the descriptor's id
 * changed, as a dispatchable event built on the given context; the constructor stores each
 * reference as passed and the getters return them unchanged.
 */
package com.jalteza.domain.document.documentfile;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

/**
 * Event raised when the version descriptor of a document file has changed.
 */
public class VersionDescriptorChangedEvent
  extends DispatchableEvent
{
	private VersionDescriptor versionDescriptor;
	private DocumentFile documentFile;
	/**
	 * Set only by the constructor, and no setter exists, so the flag is fixed once the event is
	 * built.
	 */
	private boolean versionDescriptorIdChanged = false;

	public VersionDescriptorChangedEvent (
			Context context, 
			DocumentFile documentFile, 
			VersionDescriptor versionDescriptor, 
			boolean versionDescriptorIdChanged)
	{
		super (context);
		this.versionDescriptor = versionDescriptor;
		this.documentFile = documentFile;
		this.versionDescriptorIdChanged = versionDescriptorIdChanged;
	}

	public VersionDescriptor getVersionDescriptor ()
	{
		return this.versionDescriptor;
	}

	public DocumentFile getDocumentFile ()
	{
		return this.documentFile;
	}
	
	public boolean isVersionDescriptorIdChanged ()
	{
		return this.versionDescriptorIdChanged;
	}
}
