/*
 * Event sent when a content id leaves the recent-documents group, by removal or by clearing. The
 * same id goes to the base event and is returned by getDeletedId.
 */
package com.jalteza.domain.document.documentfile;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.identifier.Identifier;

public class RecentDocumentsDeletedEvent extends DispatchableEvent
{
	private final Identifier fileId;

	public RecentDocumentsDeletedEvent( Context context, Identifier fileId )
	{
		super( context, fileId );
		this.fileId = fileId;
	}
	
	public Identifier getDeletedId()
	{
		return fileId;
	}
}
