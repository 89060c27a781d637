/*
 * Callbacks a Remotable invokes on the calling thread, once per registration, when its Connect or
 * Disconnect runs.
 */
package com.jalteza.infrastructure.integration.internal;

import java.util.EventListener;

public interface RemotableListener extends EventListener
{
	public void remotableConnected(RemotableEvent e);
	public void remotableDisconnected(RemotableEvent e);
}
