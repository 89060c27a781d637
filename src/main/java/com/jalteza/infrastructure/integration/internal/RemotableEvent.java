/*
 * Event handed to listeners, carrying the originating Remotable as source and the endpoint string
 * given to Connect or Disconnect.
 */
package com.jalteza.infrastructure.integration.internal;

import java.util.EventObject;

public class RemotableEvent extends EventObject
{
	private String remoteUrl;
	
	public RemotableEvent(Remotable source, String remoteUrl)
	{
		super(source);
		
		this.remoteUrl = remoteUrl;
	}
	
	public String getRemoteUrl()
	{
		return (remoteUrl);
	}
}
