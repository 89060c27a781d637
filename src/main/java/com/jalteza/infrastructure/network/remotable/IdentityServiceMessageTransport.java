/*
 * Marker type for transports to the identity service; it declares no methods.
 */
package com.jalteza.infrastructure.network.remotable;

import com.jalteza.infrastructure.network.global.GlobalServiceMessageTransport;

public interface IdentityServiceMessageTransport
	extends GlobalServiceMessageTransport
{
}
