/*
 * Event telling listeners that the local addresses or host name may have changed; it carries the
 * monitor so handlers can read the current values from it.
 */
package com.jalteza.infrastructure.network;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

public class NetworkAddressChangedEvent
    extends DispatchableEvent
{
    NetworkAddressMonitor monitor;

    public NetworkAddressChangedEvent (Context context, NetworkAddressMonitor monitor)
    {
        super (context);
        this.monitor = monitor;
    }

    public NetworkAddressMonitor getNetworkAddressMonitor()
    {
        return monitor;
    }

}
