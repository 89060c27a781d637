/*
 * Turns Connect and Disconnect calls into listener notifications: each logs the endpoint at debug
 * level, then passes one new RemotableEvent, sourced from this object, to every registered
 * listener in registration order on the calling thread.
 */
package com.jalteza.infrastructure.integration.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base implementation of IRemotable that notifies registered RemotableListeners
 * on connect and disconnect.
 */
public abstract class Remotable implements IRemotable
{
	private static final Logger logger = Logger.getLogger(Remotable.class);

	/**
	 * Raw list that keeps duplicates, so a listener added twice is notified twice and remove drops
	 * only its first entry.
	 */
	private List listeners = new ArrayList();

	private void fireOnConnect(String endpoint)
	{
		RemotableEvent event = new RemotableEvent(this, endpoint);
		
		// A listener that throws stops later ones from being notified; changing the list from
		// inside a callback can make this iterator throw ConcurrentModificationException.
		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			RemotableListener listener = (RemotableListener)i.next();
			listener.remotableConnected(event);
		}
	}

	private void fireOnDisconnect(String endpoint)
	{
		RemotableEvent event = new RemotableEvent(this, endpoint);
		
		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			RemotableListener listener = (RemotableListener)i.next();
			listener.remotableDisconnected(event);
		}
	}

	public void Connect(String endpoint)
	{
		logger.debug("Connect(\"" + endpoint + "\")");
		fireOnConnect(endpoint);
	}

	public void Disconnect(String endpoint)
	{
		logger.debug("Disconnect(\"" + endpoint + "\")");
		fireOnDisconnect(endpoint);
	}

	public void addRemotableListener(RemotableListener listener)
	{
		listeners.add(listener);
	}

	public void removeRemotableListener(RemotableListener listener)
	{
		listeners.remove(listener);
	}
}
