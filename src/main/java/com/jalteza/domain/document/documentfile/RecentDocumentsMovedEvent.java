/*
 * Event sent when an existing recent-documents member is restamped to the top of the list. It
 * carries the file entity and passes the entity's id to the base event.
 */
package com.jalteza.domain.document.documentfile;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

public class RecentDocumentsMovedEvent extends DispatchableEvent
{
	private final FileEntity fileEntity;

	public RecentDocumentsMovedEvent( Context context, FileEntity fileEntity )
	{
		super( context, fileEntity.getId() );
		this.fileEntity = fileEntity;
	}
	
	public FileEntity getFileEntity()
	{
		return fileEntity;
	}
}
