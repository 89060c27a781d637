/*
 * Marker type for transports to the ratification service; it declares no methods.
 */
package com.jalteza.infrastructure.network.remotable;

import com.jalteza.infrastructure.network.global.GlobalServiceMessageTransport;

public interface RatificationMessageTransport
	extends GlobalServiceMessageTransport
{
}
