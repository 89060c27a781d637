/*
 * Event sent asynchronously when a file entity is added to the recent-documents group. It carries
 * the entity and passes the entity's id to the base event.
 */
package com.jalteza.domain.document.documentfile;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

public class RecentDocumentsAddedEvent extends DispatchableEvent
{
	private final FileEntity fileEntity;

	public RecentDocumentsAddedEvent( Context context, FileEntity fileEntity )
	{
		super( context, fileEntity.getId() );
		this.fileEntity = fileEntity;
	}
	
	public FileEntity getFileEntity()
	{
		return fileEntity;
	}
}
